/*
 * Stand-in for the ad service's banner view. It loads no ad: each request ends, as a real one
 * without an ad to show does, in onAdFailedToLoad(ERROR_CODE_NO_FILL), and the view stays empty.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {
    private AdListener listener;

    public AdView(Context context) {
        super(context);
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /**
     * Needs no ad size or unit ID; the real AdView throws without them.
     */
    public void loadAd(AdRequest request) {
        InterstitialAd.answerNoFill(listener);
    }
}
