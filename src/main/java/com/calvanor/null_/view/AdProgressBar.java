package com.calvanor.null_.view;

import android.content.Context;
import android.graphics.Color;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

public class AdProgressBar extends FrameLayout {
    public AdProgressBar(Context context) {
        super(context);
        setLayoutParams(new LayoutParams(-1, -1));
        // Alpha 200 of 255 gives a translucent white overlay over the whole parent.
        setBackgroundColor(Color.argb(200, 255, 255, 255));

        ProgressBar progressBar = new ProgressBar(context);
        LayoutParams layoutParams = new LayoutParams(-2, -2);
        // 17 is Gravity.CENTER, which centres the spinner.
        layoutParams.gravity = 17;
        addView(progressBar, layoutParams);
    }
}
