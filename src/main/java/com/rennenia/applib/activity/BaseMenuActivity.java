/*
 * Adds what the menu screens share: answering true to isMenuScreen turns on the banner and the
 * shop refresh of BaseActivity, and view intents open the app's store page, the maker's pages and
 * a share chooser. Subclasses call setupActivity from their onCreate in place of super.onCreate.
 * The rate-us dialog writes SKIP_RATE_US when the user agrees and then sends them to the store
 * page.
 */
package com.rennenia.applib.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.rennenia.applib.R;

import common.core.app.util.AppSettings;

/** Parent of the menu screens: store, share and social links, and the rate-us dialog. */
public abstract class BaseMenuActivity extends BaseActivity {

    private static final String MAKER_PAGE = "https://appmaker.example/";

    /** Runs in place of super.onCreate, with the setup of BaseActivity. */
    protected void setupActivity(Bundle savedInstanceState, int screenId) {
        setupActivityWithOptions(savedInstanceState, screenId, 0, 0);
    }

    /** Like setupActivity; the setup needs none of the numbers that the callers give. */
    protected void setupActivityWithOptions(Bundle savedInstanceState, int screenId, int option1,
            int option2) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected boolean isMenuScreen() {
        return true;
    }

    private String getStoreLink() {
        // The package name makes the link, so each app built on this class points at its own page.
        return MAKER_PAGE + "apps/" + getPackageName();
    }

    private void openPage(String address) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(address)));
    }

    /** Opens the app's store page */
    protected void openShop() {
        openPage(getStoreLink());
    }

    protected void shareApp() {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        // share_text gets the app name and the store link as its format arguments, in that order.
        share.putExtra(Intent.EXTRA_TEXT,
                getString(R.string.share_text, getString(R.string.app_name), getStoreLink()));
        // A null title leaves the chooser's heading to the platform.
        startActivity(Intent.createChooser(share, null));
    }

    protected void openFacebook() {
        openPage(MAKER_PAGE + "facebook");
    }

    protected void openOurApps() {
        openPage(MAKER_PAGE + "apps");
    }

    /** The rate-us dialog belongs to the main screen. */
    protected boolean canShowRateUs() {
        return isMainScreen();
    }

    /** Rating opens the store page, and the dialog is not offered again. */
    protected void showRateUsDialog() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.rate_us_title)
                .setMessage(R.string.rate_us_message)
                .setPositiveButton(R.string.rate_us_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The flag is written before the store opens; declining writes nothing, so
                        // the dialog may be offered again.
                        AppSettings.setFlag(BaseMenuActivity.this, AppSettings.SKIP_RATE_US, true);
                        openShop();
                    }
                })
                .setNegativeButton(R.string.rate_us_no, null)
                .show();
    }
}
