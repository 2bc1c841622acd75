/*
 * Stand-in for the ad service's request (no registry here serves the ad SDK, and an ad service is
 * not rebuilt). A request carries nothing: the stand-in never fills an ad.
 */
package com.google.android.gms.ads;

public class AdRequest {
    /** The code an ad listener gets when no ad is there to show. */
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
