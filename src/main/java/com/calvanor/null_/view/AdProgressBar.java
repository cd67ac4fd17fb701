/*
 * Full-size overlay whose white background has alpha 200 out of 255, with a default ProgressBar
 * centred inside it.
 */
package com.calvanor.null_.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

public class AdProgressBar extends FrameLayout {
    public AdProgressBar(Context context) {
        super(context);
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setBackgroundColor(Color.argb(200, 255, 255, 255));

        ProgressBar progressBar = new ProgressBar(context);
        LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        addView(progressBar, layoutParams);
    }
}
