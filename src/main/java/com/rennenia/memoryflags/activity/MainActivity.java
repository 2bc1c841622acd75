/*
 * Runs the app's start menu. It wires the start, settings, about and music buttons, counts
 * launches, may offer a one-time rate prompt, and shows a winter logo with snow in December.
 * ButtonBindingActivity attaches the shop, share and other shared buttons on each resume, using
 * the ids returned at the bottom of this class. onCreate lays out the screen and then runs
 * setupButtons, trackAppOpens and maybeShowRateUs in that order. onResume refreshes the logo and
 * the music button from AppSettings and preferences.
 */
package com.rennenia.memoryflags.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.rennenia.applib.activity.ButtonBindingActivity;
import com.rennenia.applib.activity.MusicProvider;
import com.rennenia.memoryflags.R;
import com.google.android.gms.ads.AdRequest;

import common.core.app.util.AppSettings;

import java.util.Calendar;
import java.util.concurrent.TimeUnit;

public class MainActivity extends ButtonBindingActivity implements MusicProvider {
	/** Preference key of the winter theme switch */
	private static String winterModeKey = "WINTER_IS_COMMING";
	private Typeface typeface;
	/**
	 * Holds the most recently created about dialog; the close button dismisses whatever this field
	 * holds at click time.
	 */
	Dialog aboutDialog;
	/**
	 * Assigned in setupButtons; updateMusicButton dereferences it, so setupButtons must run first,
	 * which onCreate ensures before onResume.
	 */
	private View musicButton;
	/**
	 * Created lazily by isWinterMode on its first December call.
	 */
	private SharedPreferences prefs;

	/**
	 * Both branches set the snow view, so a resume after the winter case ends hides the snow
	 * again.
	 */
	private void updateLogo() {
		boolean winterMode = isWinterMode();
		ImageView imageView = findViewById(R.id.layout_main_logo);
		if (winterMode) {
			imageView.setImageResource(R.drawable.logo_christmas);
			findViewById(R.id.image_snow).setVisibility(View.VISIBLE);
		} else {
			imageView.setImageResource(R.drawable.logo);
			findViewById(R.id.image_snow).setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Above 720 dp gives a 90 dp slot, below 400 gives 32 dp, otherwise 50 dp. E.g. 800 px at
	 * density 2.0 is exactly 400 dp, which is not below 400, so 50 dp is returned as 100 px.
	 */
	private int computeAdHeight() {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		int dp = Math.round(metrics.heightPixels / metrics.density);
		int h;
		if (dp > 720) // Extra super large screens
			h = 90;
		else if (dp < 400) // Super small screens
			h = 32;
		else
			h = 50;

		int height = Math.round(TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, h, metrics));
		return height;
	}

	private void trackAppOpens() {
		// Every onCreate adds one to the stored launch counter, including when another screen
		// starts this activity again.
		Log.d("APP STARTS COUNT", "" + AppSettings.getPreferences(this).getInt("APP_OPEN_TIME", 0));
		AppSettings.getPreferences(this).edit()
				.putInt("APP_OPEN_TIME", AppSettings.getPreferences(this).getInt("APP_OPEN_TIME", 0) + 1)
				.apply();
		// This is used to store data about first app open time, for the Rate Us
		// dialog
		if (AppSettings.getPreferences(this).getLong("APP_FIRST_ENTER_TIME", 0) == 0) {
			// Written only while the stored value is still 0, so the first recorded time is never
			// overwritten.
			AppSettings.getPreferences(this).edit()
					.putLong("APP_FIRST_ENTER_TIME", System.currentTimeMillis())
					.apply();
		}
	}

	private void setupButtons() {
		// Loaded for every locale but applied to the buttons only when the locale string lacks
		// "ru".
		typeface = Typeface.createFromAsset(getAssets(), "kabelu.TTF");
		boolean isRussian = getResources().getConfiguration().locale.toString()
				.contains("ru");

		Button startButton = findViewById(R.id.button_start);
		startButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				// Start finishes this screen, so Back from mode selection builds a new main
				// screen.
				startActivity(new Intent(getApplicationContext(),
						ModeSelectionActivity.class));
				leavingApp = false;
				finish();
			}
		});
		if (!isRussian)
			startButton.setTypeface(typeface);

		if (!isRussian)
			((Button) findViewById(R.id.button_share)).setTypeface(typeface);

		Button configButton = findViewById(R.id.button_config);
		configButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Settings opens without finishing this screen, so returning resumes it and
				// onResume refreshes the logo and music state.
				startActivity(new Intent(getApplicationContext(),
						SettingsActivity.class));
				leavingApp = false;
			}
		});
		if (!isRussian)
			configButton.setTypeface(typeface);

		Button aboutButton = findViewById(R.id.button_about);
		aboutButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showAboutDialog();
			}
		});
		if (!isRussian)
			aboutButton.setTypeface(typeface);

		if (!isRussian)
			((Button) findViewById(R.id.button_ourapps)).setTypeface(typeface);

        musicButton = findViewById(R.id.button_main_sound);
        musicButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Active means enabled and allowed, and the tap flips that combined value. E.g.
				// enabled but not allowed reads as off, so a tap requests music on and stores
				// enabled as true.
				boolean isMusicActive = AppSettings.isMusicEnabled(getApplicationContext()) && AppSettings.isMusicAllowed(getApplicationContext());
				AppSettings.switchMusic(getApplicationContext(),
                        !isMusicActive, R.raw.gameloop3);

				AppSettings.setMusicEnabled(getApplicationContext(), !isMusicActive);
                updateMusicButton();
			}

		});
        // Sets the initial icon at once; onResume sets it again on every return.
        updateMusicButton();
	}

	@Override
	public int getMusicResId() {
		return R.raw.gameloop3;
	}

	/**
	 * Returns false outside December without touching preferences. In December it reads the winter
	 * switch, which counts as true when absent.
	 */
	private boolean isWinterMode() {
		Calendar calendar = Calendar.getInstance();
		if (calendar.get(Calendar.MONTH) != Calendar.DECEMBER) {
			return false;
		}
		if (prefs == null) {
			prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		}
		return prefs.getBoolean(winterModeKey, true);
	}

	@Override
	protected void setupAdvert() {
		// The height is overridden only for a present advert view and a user who is not ad-free,
		// before the base class sets up the ad.
		View advert = findViewById(R.id.layout_advert);
		if (advert != null && !AppSettings.isAdFree
				(this)) {
			advert.getLayoutParams().height = computeAdHeight();
		}
		super.setupAdvert();
	}

	@Override
	protected void updateShopViews() {
		// Runs the base logic first and then hides the shop container. ButtonBindingActivity still
		// binds a listener to it, because the view exists.
		super.updateShopViews();
        // Hides the shop button
        View shopButtonContainer = findViewById(R.id.main_shop_button);
        if (shopButtonContainer != null) {
            shopButtonContainer.setVisibility(View.GONE);
        }
	}

	@Override
	protected AdRequest buildAdRequest() {
		return super.buildAdRequest();
	}

    /**
     * Uses the same enabled-and-allowed test as the music button's click to pick the on or off
     * selector.
     */
    private void updateMusicButton() {
        boolean isMusicActive = AppSettings.isMusicEnabled(getApplicationContext()) && AppSettings.isMusicAllowed(getApplicationContext());
        musicButton.setBackgroundResource(isMusicActive ? R.drawable.button_music_on_selector :
                R.drawable.button_music_off_selector);
    }

    // Shows the rate us dialog once, if more than 20 hours elapsed since the first app start
    private void maybeShowRateUs() {
        // Each check below returns early, so the dialog needs all of them to pass.
        if (AppSettings.shouldSkipRateUs(this)) {
            return;
        }
        // A zero first-enter time means trackAppOpens never recorded one.
        if (AppSettings.getPreferences(this)
                .getLong("APP_FIRST_ENTER_TIME", 0) == 0) {
            return;
        }
        // Needs strictly more than 20 hours (72,000,000 ms); e.g. 21 hours gives 75,600,000 ms and
        // continues. On the very first launch the time was just written, so this returns.
        if (System.currentTimeMillis()
                - AppSettings.getPreferences(this)
                .getLong("APP_FIRST_ENTER_TIME", 0) <= TimeUnit.HOURS
                .toMillis(20)) {
            return;
        }
        // onCreate runs trackAppOpens first, so the counter is already at least 1 here.
        // RATE_US_SHOWN is set right after showing, which limits the dialog to one appearance.
        if (AppSettings.getPreferences(this).getInt("APP_OPEN_TIME", 0) > 0
                && canShowRateUs()) {
            if (!AppSettings.getPreferences(this).getBoolean(
                    "RATE_US_SHOWN", false)) {
                showRateUsDialog();
                AppSettings.getPreferences(this).edit()
                        .putBoolean("RATE_US_SHOWN", true)
                        .apply();
            }
        }
    }

	public void showAboutDialog() {
		// Builds a fresh dialog on every call and replaces the field; the transparent
		// ColorDrawable lets the layout's own background show.
		aboutDialog = new Dialog(this,
				android.R.style.Theme_Black_NoTitleBar);
		@SuppressWarnings("deprecation")
		ColorDrawable dw = new ColorDrawable(0x0000);
		aboutDialog.getWindow().setBackgroundDrawable(dw);
		aboutDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		aboutDialog.setContentView(R.layout.alert_aboutus);

		PackageInfo pInfo;
		try {
			pInfo = this.getPackageManager().getPackageInfo(
					this.getPackageName(), 0);

			// Joins a label, versionName and an integer resource; e.g. versionName 2.1 and
			// resource 7 give "<label> 2.1.7". If the package lookup fails, the layout's default
			// text stays.
			String version = getString(R.string.applib_version_nr)
					+ " "
					+ pInfo.versionName
					+ "."
					+ getResources()
							.getInteger(R.integer.applib_version);

			((TextView) aboutDialog.findViewById(R.id.about_us_ver))
					.setText(version);
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}

		aboutDialog.findViewById(R.id.about_us_close).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (aboutDialog != null && aboutDialog.isShowing()) {
							aboutDialog.dismiss();
						}
					}
				});
		TextView privacy = aboutDialog
				.findViewById(R.id.about_www_privacy);
		privacy.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					// With no app to handle the view intent, startActivity throws and a long toast
					// is shown instead.
					startActivity(new Intent(Intent.ACTION_VIEW,
							Uri.parse("https://appmaker.example/privacypolicy")));
				} catch (ActivityNotFoundException e) {
					Toast.makeText(
							MainActivity.this,
							"There is a problem with your browser. Please visit https://appmaker.example/privacypolicy to read privacy policy.",
							Toast.LENGTH_LONG).show();
				}
			}
		});
		// Adds the underline flag to the existing paint flags, keeping the others.
		privacy.setPaintFlags(privacy.getPaintFlags()
				| Paint.UNDERLINE_TEXT_FLAG);

		final TextView mailTv = aboutDialog
				.findViewById(R.id.about_us_main_mail);
		final String mailAddress = getResources().getString(R.string.mail_addr);
		Spannable spannable = new SpannableString(mailAddress);
		// The span covers the whole address, from index 0 to its length.
		spannable.setSpan(new UnderlineSpan(), 0, mailAddress.length(), 0);
		mailTv.setText(spannable);
		mailTv.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View vView) {
				/*********************** Get Device and app Info **********************/
				String sBody = "App: "
						+ MainActivity.this.getString(R.string.app_name);
				String sVersion = "\n" + "Version: " + android.os.Build.VERSION.RELEASE;

				String deviceModel = android.os.Build.MODEL;
				String sModel = "\n" + "Model: " + deviceModel;
				// A failure here only drops the " v." version suffix from the mail body.
				try {
					PackageInfo pInfo1 = getPackageManager().getPackageInfo(
							getPackageName(), 0);
					sBody += " v." + pInfo1.versionName;
				} catch (Exception e) {

				}
				// message/rfc822 targets mail apps. The body is a separator line followed by the
				// app name and version, the OS release and the device model, each on its own line.
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("message/rfc822");
				sendIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
						new String[] { mailAddress });
				sendIntent.putExtra(Intent.EXTRA_SUBJECT,
						MainActivity.this.getString(R.string.app_name));
				sendIntent.putExtra(
						Intent.EXTRA_TEXT,
						"\n" + "\n" + "--------------------------------------------------"
								+ "\n" + sBody + sVersion + sModel);
				// Wraps the intent in a chooser with an empty title, so the user picks the mail
				// client.
				startActivity(Intent.createChooser(sendIntent, ""));
			}
		});

		// Cancelable, so Back also closes the dialog besides the close button.
		aboutDialog.setCancelable(true);
		aboutDialog.show();
	}

	@Override
	protected boolean isMenuScreen() {
		return true;
	}

	@Override
	protected boolean isMainScreen() {
		return true;
	}

	@Override
	protected AdRequest buildAlternateAdRequest() {
		return super.buildAlternateAdRequest();
	}
	
	@SuppressLint("MissingSuperCall")
	@Override
	protected void onCreate(Bundle icicle) {
		// Setup goes through the base class's setupActivityWithOptions rather than super.onCreate,
		// hence the suppressed lint. The layout must exist before setupButtons looks up views.
		// trackAppOpens must precede maybeShowRateUs, which reads the values it writes.
		super.setupActivityWithOptions(icicle, 885, 0, 0);
		setContentView(R.layout.activity_main);
		setupButtons();
		trackAppOpens();
		maybeShowRateUs();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Redone on every resume, so a winter setting or music state changed on another screen
		// shows on return.
		updateLogo();
        updateMusicButton();
	}

    /**
     * ButtonBindingActivity looks these ids up in onResume; a view missing from the layout is
     * simply left unbound.
     */
    @Override
    protected int getShopButtonId() {
        return R.id.main_shop_button;
    }

    @Override
    protected int getOurAppsButtonId() {
        return R.id.button_ourapps;
    }

    @Override
    protected int getFacebookButtonId() {
        return R.id.button_facebook;
    }

    @Override
    protected int getShareButtonId() {
        return R.id.button_share;
    }
}
