package com.rennenia.applib.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;

/** This class consists of a logic that allows binding buttons from parent view. */
public abstract class ButtonBindingActivity extends BaseMenuActivity {

    /** Returns id of the shop button view */
    abstract protected int getShopButtonId();
    /** Returns id of the share button view */
    abstract protected int getShareButtonId();
    /** Returns id of the our apps button view */
    abstract protected int getOurAppsButtonId();
    /** Returns id of the facebook button view */
    abstract protected int getFacebookButtonId();
    

    // Binds the buttons that are present in the layout to their actions
    private void bindButtonClicks() {

        // Binds shop button
        View shopButton = findViewById(getShopButtonId());
        // A button missing from the layout is skipped, so a subclass layout may leave out any of
        // these four buttons.
        if(shopButton!=null) {
            shopButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ButtonBindingActivity.this.openShop();
                }
            });
        }

        // Binds share button
        View shareButton = findViewById(getShareButtonId());
        if(shareButton!=null) {
            shareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ButtonBindingActivity.this.shareApp();
                }
            });
        }

        // Binds facebook button
        View fbButton = findViewById(getFacebookButtonId());
        if(fbButton!=null) {
            fbButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ButtonBindingActivity.this.openFacebook();
                }
            });
        }

        // Binds our apps button
        View ourAppsButton = findViewById(getOurAppsButtonId());
        if (ourAppsButton != null) {
            ourAppsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ButtonBindingActivity.this.openOurApps();
                }
            });
        }
    }

    /**
     * super.onCreate is never called here; the parent's setupActivity runs in its place, so the
     * lint check for the super call is silenced.
     */
    @SuppressLint("MissingSuperCall")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.setupActivity(savedInstanceState, 245);
    }

    // Binds the buttons every time the activity is resumed
    @Override
    protected void onResume() {
        super.onResume();
        // This runs after super.onResume on every resume, so the listeners are set again each
        // time. The subclass's content view must already be set, or every lookup returns null and
        // nothing is bound.
        bindButtonClicks();
    }
}
