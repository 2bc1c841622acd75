/*
 * Shows the help screen with custom fonts, a resized advert slot and background music. onCreate
 * inflates the layout and then restyles its text views and buttons from bundled font assets.
 * setupAdvert sizes the advert view to the screen before handing over to the base class. Back
 * opens a new mode-selection screen instead of following the back stack.
 */
package com.rennenia.memoryflags.activity;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.rennenia.applib.activity.BaseActivity;
import com.rennenia.applib.activity.MusicProvider;
import com.rennenia.memoryflags.R;
import com.google.android.gms.ads.AdRequest;

import common.core.app.util.AppSettings;

public class HelpActivity extends BaseActivity implements MusicProvider {

	/**
	 * Chooses an advert height in dp from the screen height in dp and converts it to pixels; e.g.
	 * 1920 px at density 3.0 is 640 dp, the middle band, so 50 dp becomes 150 px.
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

	private void applyCustomFonts() {
		boolean isRussian = getResources().getConfiguration().locale.toString()
				.contains("ru");
		// Fonts are replaced only when the locale string lacks "ru"; otherwise the layout's own
		// typefaces stay.
		if (!isRussian) {
			Typeface textTypeface = Typeface.createFromAsset(getAssets(),
					"kabeln.TTF");
			((TextView) findViewById(R.id.textView1))
					.setTypeface(textTypeface);
			((TextView) findViewById(R.id.textView2))
					.setTypeface(textTypeface);
			((TextView) findViewById(R.id.textView3))
					.setTypeface(textTypeface);
			((TextView) findViewById(R.id.textView4))
					.setTypeface(textTypeface);

			Typeface buttonTypeface = Typeface.createFromAsset(getAssets(),
					"kabelu.TTF");
			((Button) findViewById(R.id.layout_help_list_singleButton))
					.setTypeface(buttonTypeface);
			((Button) findViewById(R.id.layout_help_list_multiButton))
					.setTypeface(buttonTypeface);
			((Button) findViewById(R.id.layout_help_list_challengeButton))
					.setTypeface(buttonTypeface);
		}
	}

	@Override
	protected boolean isMenuScreen() {
		return true;
	}

	@Override
	protected void setupAdvert() {
		View advert = findViewById(R.id.layout_advert);
		if (advert != null && !AppSettings.isAdFree
				(this)) {
			// Skipped when the user is ad-free or the layout has no advert view; the height is set
			// before super.setupAdvert runs.
			advert.getLayoutParams().height = computeAdHeight();
		}
		super.setupAdvert();
	}

	@Override
	protected AdRequest buildAdRequest() {
		return super.buildAdRequest();
	}
	
	@Override
	protected AdRequest buildAlternateAdRequest() {
		return super.buildAlternateAdRequest();
	}
	
	@Override
	public int getMusicResId() {
		return R.raw.gameloop3;
	}

	@Override
	public void onBackPressed() {
		// Mode selection finishes itself when it opens help, so Back has to start it again
		// explicitly.
		startActivity(new Intent(getApplicationContext(),
				ModeSelectionActivity.class));
		leavingApp = false;
		finish();
	}

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.activity_help);
		applyCustomFonts();
	}
}
