/*
 * Tests ShakeLayout's timed shake, its touch animators and its click handling, with the main
 * looper advanced by hand through idleFor. setUp puts a fresh layout into an activity, drains the
 * looper and counts clicks. running() reads a private ObjectAnimator field by its name, so
 * renaming shakeAnimator or pulseAnimator in ShakeLayout breaks these tests. touch() calls
 * onTouchEvent directly instead of dispatching through the view tree.
 */
package com.velvovia.vpn.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShakeLayoutTest {
    private ShakeLayout layout;
    /**
     * Starts at 0 for each test, since JUnit makes a new instance per test method.
     */
    private int clicks;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        layout = new ShakeLayout(activity);
        activity.setContentView(layout);
        // Work posted while the layout is attached runs before the listener is set and the test's
        // clock starts.
        shadowOf(Looper.getMainLooper()).idle();
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clicks++;
            }
        });
    }

    private boolean running(String animator) throws Exception {
        Field field = ShakeLayout.class.getDeclaredField(animator);
        field.setAccessible(true);
        ObjectAnimator value = (ObjectAnimator) field.get(layout);
        // An unset field counts as not running, as does a stopped animator.
        return value != null && value.isRunning();
    }

    private static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void touch(int action, float x) {
        // Down and up share one timestamp, y of 10 and meta state 0; only the action and x change.
        layout.onTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, 10, 0));
    }

    @Test
    public void aReadyFreeUserIsShakenAtTwiceTheDelayThenEveryDelay() throws Exception {
        // A finished shake leaves the layout scaled to 0.93.
        layout.setAutoShakeTime(1);
        // With setAutoShakeTime(1), nothing has finished by 1990 ms and a shake has finished by
        // 2990 ms; the next one finishes within the following 1000 ms.
        advance(1990);
        assertEquals(1f, layout.getScaleX(), 0f);
        advance(1000);
        assertEquals(0.93f, layout.getScaleX(), 0.001f);
        // Scale is reset by hand so the next check can only pass on a new shake.
        layout.setScaleX(1f);
        advance(1000);
        assertEquals(0.93f, layout.getScaleX(), 0.001f);

        // Stopped, it shakes no more.
        layout.onStop();
        layout.setScaleX(1f);
        advance(3000);
        assertEquals(1f, layout.getScaleX(), 0f);
    }

    @Test
    public void aTouchShakesAndOnlyAStillTouchClicks() throws Exception {
        touch(MotionEvent.ACTION_DOWN, 10);
        assertTrue(running("shakeAnimator"));
        touch(MotionEvent.ACTION_UP, 10);
        assertTrue(running("pulseAnimator"));
        assertFalse(running("shakeAnimator"));
        // The click arrives only after looper time passes, so it is posted rather than run inside
        // onTouchEvent.
        advance(10);
        assertEquals(1, clicks);

        int slop = ViewConfiguration.get(layout.getContext()).getScaledTouchSlop();
        touch(MotionEvent.ACTION_DOWN, 10);
        // Moving one pixel past the touch slop between down and up makes the touch a drag, so
        // clicks stays 1.
        touch(MotionEvent.ACTION_UP, 10 + slop + 1);
        advance(10);
        assertEquals(1, clicks);

        layout.setShakeEnabled(false);
        advance(1000);
        touch(MotionEvent.ACTION_DOWN, 10);
        // With shaking disabled, a down no longer starts the shake animator.
        assertFalse(running("shakeAnimator"));
    }
}
