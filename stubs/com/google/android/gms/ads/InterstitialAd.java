/*
 * Stand-in for the ad service's full-screen ad. It loads no ad: each request ends, after the
 * caller has returned as with a real request, in onAdFailedToLoad(ERROR_CODE_NO_FILL), so the ad
 * is never loaded and never shown.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {
    private AdListener listener;

    public InterstitialAd(Context context) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    /**
     * Needs no ad unit ID, whereas the real InterstitialAd throws IllegalStateException without
     * one.
     */
    public void loadAd(AdRequest request) {
        answerNoFill(listener);
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }

    static void answerNoFill(final AdListener listener) {
        if (listener == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
            }
        });
    }
}
