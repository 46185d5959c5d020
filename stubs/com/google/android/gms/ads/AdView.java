// Stand-in for the Google Mobile Ads banner view (a View in notepad_view_activity). There is no ad
// network here: a request loads nothing and the view stays empty.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Empty here; the library's loadAd fetches and shows an ad.
     */
    public void loadAd(AdRequest request) {
    }
}
