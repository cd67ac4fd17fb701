/*
 * Periodically plays a scale "shake" animation on itself and a scale "pulse" when a touch is
 * released. A timer armed by setAutoShakeTime and ON_START repeats every autoShakeDelay ms;
 * touches cancel it and releases rearm it. The two animators are created lazily and each cancels
 * the other before starting, so only one runs at a time. shakeEnabled stops animations from
 * starting but does not stop the timer. onStart and onStop run only if the caller adds this view
 * as a lifecycle observer.
 */
package com.velvovia.vpn.view;

import android.animation.Keyframe;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.OnLifecycleEvent;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import co.mellevel.lib.storage.UserSession;

import com.velvovia.vpn.app.AppContext;

public class ShakeLayout extends FrameLayout implements LifecycleObserver {

    private float downX;
    private float downY;
    private int touchSlop;
    /**
     * Delay in milliseconds; 0 disables automatic shaking.
     */
    private int autoShakeDelay = 0;

    /**
     * initTouch sets this to true, so shaking is on unless setShakeEnabled(false) is called.
     */
    private boolean shakeEnabled;

    private ObjectAnimator shakeAnimator;
    private ObjectAnimator pulseAnimator;

    public ShakeLayout(Context context) {
        super(context);
        initTouch();
    }

    public ShakeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initTouch();
    }

    public ShakeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initTouch();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStart() {
        scheduleShake();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onStop() {
        removeCallbacks(shakeRunnable);
    }

    /**
     * Converts seconds to milliseconds, for example 3 to 3000, and rearms the timer at once.
     */
    public void setAutoShakeTime(int second) {
        autoShakeDelay = second * 1000;
        scheduleShake();
    }

    public void setShakeEnabled(boolean shakeEnabled) {
        this.shakeEnabled = shakeEnabled;
    }

    /**
     * Removing first keeps at most one pending shake. The first delay is doubled when the app is
     * ready and no user is logged in, for example 3000 becomes 6000 ms; later repeats from
     * shakeRunnable use the single delay.
     */
    private void scheduleShake() {
        removeCallbacks(shakeRunnable);
        if (autoShakeDelay > 0) {
            AppContext appContext = (AppContext) getContext().getApplicationContext();
            if (appContext.isAppReady() && !UserSession.isLoggedIn()) {
                postDelayed(shakeRunnable, autoShakeDelay * 2);
            } else {
                postDelayed(shakeRunnable, autoShakeDelay);
            }
        }
    }

    private void initTouch() {
        final ViewConfiguration configuration = ViewConfiguration.get(getContext());
        touchSlop = configuration.getScaledTouchSlop();
        shakeEnabled = true;
    }

    /**
     * After each shake it reposts itself at autoShakeDelay, so it repeats until removeCallbacks is
     * called.
     */
    private Runnable shakeRunnable = new Runnable() {
        @Override
        public void run() {
            startShake();
            postDelayed(this, autoShakeDelay);
        }
    };

    /**
     * The animator is built and any pulse is cancelled even when shaking is disabled; only the
     * start itself is skipped.
     */
    private void startShake() {
        if (shakeAnimator == null) {
            shakeAnimator = createShakeAnimator();
        }
        if (pulseAnimator != null && pulseAnimator.isRunning()) {
            pulseAnimator.cancel();
        }
        if (!shakeEnabled) return;

        shakeAnimator.start();
    }

    private void startPulse() {
        if (pulseAnimator == null) {
            pulseAnimator = createPulseAnimator();
        }

        if (shakeAnimator != null && shakeAnimator.isRunning()) {
            shakeAnimator.cancel();
        }

        if (!shakeEnabled) return;

        pulseAnimator.start();
    }

    /**
     * Every event cancels the pending timer. DOWN records raw coordinates and shakes, CANCEL
     * rearms, and UP rearms and pulses. UP is consumed when the finger moved beyond touchSlop in
     * either axis; for example, a slop of 24 with a 30 px move returns true. During MOVE the timer
     * stays off.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        removeCallbacks(shakeRunnable);
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                downY = event.getRawY();
                startShake();
                break;
            case MotionEvent.ACTION_MOVE:
                break;
            case MotionEvent.ACTION_CANCEL:
                scheduleShake();
                break;
            case MotionEvent.ACTION_UP:
                scheduleShake();
                startPulse();
                final float upX = event.getRawX();
                final float upY = event.getRawY();
                boolean moved = Math.abs(upX - downX) > touchSlop
                        || Math.abs(upY - downY) > touchSlop;
                // A moved touch is consumed so it is not treated as a click
                if (moved) {
                    return true;
                }
                break;
            default:
                break;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Runs for 800 ms with keyframes every 80 ms, dipping to 0.95 and swelling to 1.03. It ends at
     * scale 1, which restores the normal size.
     */
    private ObjectAnimator createPulseAnimator() {
        PropertyValuesHolder pulseHolderX = PropertyValuesHolder.ofKeyframe(SCALE_X,
                Keyframe.ofFloat(0f, 0.95f),
                Keyframe.ofFloat(0.1f, 0.98f),
                Keyframe.ofFloat(0.2f, 0.98f),
                Keyframe.ofFloat(0.3f, 0.98f),
                Keyframe.ofFloat(0.4f, 1.03f),
                Keyframe.ofFloat(0.5f, 1.03f),
                Keyframe.ofFloat(0.6f, 0.98f),
                Keyframe.ofFloat(0.7f, 0.98f),
                Keyframe.ofFloat(0.8f, 1.03f),
                Keyframe.ofFloat(0.9f, 1.03f),
                Keyframe.ofFloat(1f, 1f));

        PropertyValuesHolder pulseHolderY = PropertyValuesHolder.ofKeyframe(SCALE_Y,
                Keyframe.ofFloat(0f, 0.95f),
                Keyframe.ofFloat(0.1f, 0.98f),
                Keyframe.ofFloat(0.2f, 0.98f),
                Keyframe.ofFloat(0.3f, 0.98f),
                Keyframe.ofFloat(0.4f, 1.03f),
                Keyframe.ofFloat(0.5f, 1.03f),
                Keyframe.ofFloat(0.6f, 0.98f),
                Keyframe.ofFloat(0.7f, 0.98f),
                Keyframe.ofFloat(0.8f, 1.03f),
                Keyframe.ofFloat(0.9f, 1.03f),
                Keyframe.ofFloat(1f, 1f));

        return ObjectAnimator.ofPropertyValuesHolder(this, pulseHolderX, pulseHolderY).setDuration(800);
    }

    /**
     * Runs for 800 ms, alternating between 0.93 and 0.97. It ends at 0.93, so the view stays
     * slightly shrunk until a pulse brings it back to 1.
     */
    private ObjectAnimator createShakeAnimator() {
        PropertyValuesHolder shakeHolderX = PropertyValuesHolder.ofKeyframe(SCALE_X,
                Keyframe.ofFloat(0.0f, 0.93f),
                Keyframe.ofFloat(0.1f, 0.97f),
                Keyframe.ofFloat(0.2f, 0.97f),
                Keyframe.ofFloat(0.3f, 0.97f),
                Keyframe.ofFloat(0.4f, 0.93f),
                Keyframe.ofFloat(0.5f, 0.93f),
                Keyframe.ofFloat(0.6f, 0.93f),
                Keyframe.ofFloat(0.7f, 0.97f),
                Keyframe.ofFloat(0.8f, 0.97f),
                Keyframe.ofFloat(0.9f, 0.93f),
                Keyframe.ofFloat(1.0f, 0.93f));

        PropertyValuesHolder shakeHolderY = PropertyValuesHolder.ofKeyframe(SCALE_Y,
                Keyframe.ofFloat(0.0f, 0.93f),
                Keyframe.ofFloat(0.1f, 0.97f),
                Keyframe.ofFloat(0.2f, 0.97f),
                Keyframe.ofFloat(0.3f, 0.97f),
                Keyframe.ofFloat(0.4f, 0.93f),
                Keyframe.ofFloat(0.5f, 0.93f),
                Keyframe.ofFloat(0.6f, 0.93f),
                Keyframe.ofFloat(0.7f, 0.97f),
                Keyframe.ofFloat(0.8f, 0.97f),
                Keyframe.ofFloat(0.9f, 0.93f),
                Keyframe.ofFloat(1.0f, 0.93f));

        return ObjectAnimator.ofPropertyValuesHolder(this, shakeHolderX, shakeHolderY).setDuration(800);
    }
}
