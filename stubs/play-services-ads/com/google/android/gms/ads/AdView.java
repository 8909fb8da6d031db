// Stand-in for Google Mobile Ads' AdView (play-services-ads, an ad service that is not served here).
// It inflates from the layout and takes requests, but no ad network answers, so no ad is ever loaded.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    private AdListener myAdListener;

    public AdView(Context theContext, AttributeSet theAttributeSet) {
        super(theContext, theAttributeSet);
    }

    public void loadAd(AdRequest theAdRequest) {
        // No ad network: the request is never filled and the listener is never told of an ad.
    }

    public void setAdListener(AdListener theAdListener) {
        myAdListener = theAdListener;
    }
}
