package com.velvovia.vpn.view;

import android.content.Context;
import android.widget.ImageView;

/**
 * An image view that takes a touch listener beside its click listener; clicks still go through
 * performClick.
 */
public class PerformClickImageView extends ImageView {

    public PerformClickImageView(Context context) {
        super(context);
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
