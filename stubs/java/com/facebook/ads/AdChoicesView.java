/*
 * Stand-in for Facebook Audience Network's AdChoices badge (the SDK is not served here): a plain
 * view for the native ad it marks.
 */
package com.facebook.ads;

import android.content.Context;
import android.view.View;

public class AdChoicesView extends View {
    public AdChoicesView(Context context, NativeAd nativeAd, boolean expandable) {
        super(context);
        setContentDescription("AdChoices " + nativeAd.getPlacementId());
    }
}
