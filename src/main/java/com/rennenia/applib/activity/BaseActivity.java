/*
 * Gives every screen a shared lifecycle: after creation it puts up the banner and hides the
 * loader, and on each resume and pause it starts or stops the background music through
 * AppSettings. Screens opt in by overriding isMenuScreen, isMainScreen and isGameActivity, and by
 * implementing MusicProvider. The leavingApp flag carries state from one screen's pause to the
 * next, so music stops only when the app itself is left. The game screen asks for an interstitial
 * through showInterstitial, which reports back to the caller's listener.
 */
package com.rennenia.applib.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.rennenia.applib.R;

import common.core.app.util.AppSettings;

/** Parent of every screen: background music, the banner, the interstitial and the loader. */
public abstract class BaseActivity extends Activity {

    /**
     * True while the screen is shown. A screen sets it false before each move to another screen
     * of the app, so the music goes on; a screen paused while it is still true stops the music.
     */
    protected boolean leavingApp = true;

    /** Menu screens show a banner and refresh their shop views when they resume. */
    protected boolean isMenuScreen() {
        return false;
    }

    /**
     * Read by BaseMenuActivity.canShowRateUs, to keep the rate-us dialog to the main screen.
     */
    protected boolean isMainScreen() {
        return false;
    }

    /** Only the game shows an interstitial. */
    protected boolean isGameActivity() {
        return false;
    }

    // The content view is set by now, so the banner finds its place.
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        setupAdvert();
        // Every screen starts with the loader hidden, whatever its layout shows.
        hideLoader();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reset on every resume, so a flag cleared on an earlier departure can't keep the music on
        // when the user leaves for another app.
        leavingApp = true;
        // On a move between screens the previous screen's pause left the player running, so this
        // call finds a player and changes nothing: the same track plays on even if this screen
        // names another.
        if (this instanceof MusicProvider && AppSettings.isMusicEnabled(this)
                && AppSettings.isMusicAllowed(this)) {
            AppSettings.switchMusic(this, true, ((MusicProvider) this).getMusicResId());
        }
        if (isMenuScreen()) {
            updateShopViews();
        }
    }

    @Override
    protected void onPause() {
        // Still true here means Home or another app took over; the next screen of the app starts
        // the music again on its own resume.
        if (leavingApp) {
            AppSettings.switchMusic(this, false, 0);
        }
        super.onPause();
    }

    /** Puts a banner into R.id.layout_advert on menu screens; ad-free, the place is hidden. */
    protected void setupAdvert() {
        ViewGroup advert = findViewById(R.id.layout_advert);
        if (advert == null || !isMenuScreen()) {
            return;
        }
        if (AppSettings.isAdFree(this)) {
            advert.setVisibility(View.GONE);
            return;
        }
        AdView banner = new AdView(this);
        advert.addView(banner);
        banner.loadAd(buildAdRequest());
    }

    /** The banner's request */
    protected AdRequest buildAdRequest() {
        return new AdRequest.Builder().build();
    }

    /** The interstitial's request */
    protected AdRequest buildAlternateAdRequest() {
        return new AdRequest.Builder().build();
    }

    protected void showLoader() {
    }

    protected void hideLoader() {
    }

    /**
     * Loads an interstitial and shows it once it is there; the listener hears of it as from the
     * ad. Returns false, with no call to the listener, where no ad is asked for.
     *
     * @param placement which of the screen's ad places asks; one place here
     * @param withLoader shows the loader while the ad loads
     */
    protected boolean showInterstitial(int placement, boolean withLoader, final AdListener listener) {
        // The caller must go on at once on false, since no listener callback will come.
        if (!isGameActivity() || AppSettings.isAdFree(this)) {
            return false;
        }
        final InterstitialAd interstitial = new InterstitialAd(this);
        interstitial.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // The loader is hidden on load or failure whether or not showLoader ran;
                // onAdLoaded is not passed on, since showing the ad is done here.
                hideLoader();
                interstitial.show();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                hideLoader();
                listener.onAdFailedToLoad(errorCode);
            }

            @Override
            public void onAdClosed() {
                listener.onAdClosed();
            }

            @Override
            public void onAdLeftApplication() {
                listener.onAdLeftApplication();
            }
        });
        if (withLoader) {
            showLoader();
        }
        // The listener is in place before loadAd, so no outcome of the request can be missed.
        interstitial.loadAd(buildAlternateAdRequest());
        return true;
    }

    /** Runs when a menu screen resumes; the screens that have shop views override it. */
    protected void updateShopViews() {
    }
}
