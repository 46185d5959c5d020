// Stand-in for the Google Mobile Ads request and its Builder. It carries nothing: AdView loads nothing.
package com.google.android.gms.ads;

public class AdRequest {

    private AdRequest() {
    }

    /**
     * Only build here; the library's Builder offers more options.
     */
    public static class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
