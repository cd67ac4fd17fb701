/*
 * Full-window activity that shows an ad's CTNative view with a close button in the top-right
 * corner. launch starts it from the application context with a request id and a fullscreen flag.
 * onCreate resolves the RequestHolder from RequestCache and registers the activity by request id
 * so finishById can close it. It then moves the CTNative into the content frame. It sends an open
 * message on resume and a closed message on destroy, finishes on any pause, and saves the id and
 * flag for recreation.
 */
package com.calvanor.null_.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.calvanor.null_.core.CTNative;
import com.calvanor.null_.core.RequestCache;
import com.calvanor.null_.core.RequestHolder;
import com.calvanor.null_.enums.CTMsgEnum;
import com.calvanor.null_.utils.ContextHolder;
import com.calvanor.null_.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class InterstitialActivity extends Activity {
    private final static String EXTRA_REQUESTID = "interstitial_requestid";
    private final static String EXTRA_IS_FULLSCREEN = "interstitial_isfullscreem";
    /**
     * Weak references keep the registry from holding activities alive; a later activity for the
     * same request id replaces the earlier entry.
     */
    private static Map<Integer, WeakReference<InterstitialActivity>> activityRegistry = new HashMap();
    private static final int rootLayoutId = Utils.generateViewId();
    private static final int contentLayoutId = Utils.generateViewId();
    private static final int closeButtonId = Utils.generateViewId();
    private RequestHolder requestHolder;
    private int requestId;
    private boolean fullscreen;

    /**
     * NEW_TASK is required when starting from the application context. When no activity resolves
     * the intent, nothing is started and nothing is reported.
     */
    public static void launch(int requestId, boolean isFullScreen) {
        Intent intent = new Intent(ContextHolder.getGlobalAppContext(), InterstitialActivity.class);
        intent.putExtra(EXTRA_REQUESTID, requestId);
        intent.putExtra(EXTRA_IS_FULLSCREEN, isFullScreen);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        if (intent.resolveActivity(ContextHolder.getGlobalAppContext().getPackageManager()) != null) {
            ContextHolder.getGlobalAppContext().startActivity(intent);
        }
    }

    /**
     * Does nothing when no activity is registered for the id, its reference has been cleared, or
     * it is already finishing.
     */
    public static synchronized void finishById(int requestId) {
        WeakReference<InterstitialActivity> weakReference = activityRegistry.get(requestId);
        if (!(weakReference == null || weakReference.get() == null)) {
            InterstitialActivity interstitialActivity = weakReference.get();
            if (!interstitialActivity.isFinishing()) {
                interstitialActivity.finish();
            }
        }
    }

    @Override // android.app.Activity
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout rootLayout = new FrameLayout(this);
        rootLayout.setId(rootLayoutId);
        rootLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        FrameLayout contentLayout = new FrameLayout(this);
        contentLayout.setId(contentLayoutId);
        rootLayout.addView(contentLayout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        ImageView closeButton = new ImageView(this);
        closeButton.setId(closeButtonId);
        closeButton.setImageDrawable(Utils.getCloseDrawable());
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(Utils.dp2px(25), Utils.dp2px(25));
        // bringChildToFront keeps the close button above the ad content.
        layoutParams.gravity = Gravity.TOP | Gravity.RIGHT;
        rootLayout.addView(closeButton, layoutParams);
        rootLayout.bringChildToFront(closeButton);
        setContentView(rootLayout);
        this.requestId = getIntent().getIntExtra(EXTRA_REQUESTID, -1);
        this.fullscreen = getIntent().getBooleanExtra(EXTRA_IS_FULLSCREEN, false);
        // Intent extras are read first, and saved state overrides them when the activity is
        // recreated.
        if (savedInstanceState != null) {
            this.requestId = savedInstanceState.getInt(EXTRA_REQUESTID, -1);
            this.fullscreen = savedInstanceState.getBoolean(EXTRA_IS_FULLSCREEN, false);
        }
        // A missing request finishes the activity before it registers or attaches any view, so
        // onResume and onDestroy send nothing.
        this.requestHolder = RequestCache.getRequest(this.requestId);
        if (this.requestHolder == null) {
            finish();
            return;
        }
        activityRegistry.put(this.requestId, new WeakReference(this));
        FrameLayout root = findViewById(rootLayoutId);
        FrameLayout content = findViewById(contentLayoutId);
        ImageView close = findViewById(closeButtonId);
        // The ad gets 20 dp of padding on every side, or none in fullscreen mode, so it then fills
        // the window.
        int marginDp = 20;
        if (this.fullscreen) {
            marginDp = 0;
        }
        int padding = Utils.toPixels(this, marginDp);
        root.setPadding(padding, padding, padding, padding);
        CTNative ctNative = this.requestHolder.getCTNative();
        // The CTNative is detached from any earlier parent first, because addView throws
        // IllegalStateException for a view that already has a parent.
        Utils.removeFromParent(ctNative);
        content.addView(ctNative);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                InterstitialActivity.this.finish();
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(EXTRA_REQUESTID, this.requestId);
        outState.putBoolean(EXTRA_IS_FULLSCREEN, this.fullscreen);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (this.requestHolder != null) {
            this.requestHolder.sendAdMsg(CTMsgEnum.MSG_ID_INTERSTITIAL_AD_ON_OPEN);
        }
    }

    /**
     * Any pause ends the interstitial, so it never stays behind another activity or the home
     * screen waiting to be resumed.
     */
    @Override
    protected void onPause() {
        super.onPause();
        finish();
    }

    /**
     * The closed message is sent for every destroy that has a holder, whether it came from the
     * close button, finishById or a pause.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.requestHolder != null) {
            this.requestHolder.sendAdMsg(CTMsgEnum.MSG_ID_AD_CLICK_CLOSED);
        }
    }
}
