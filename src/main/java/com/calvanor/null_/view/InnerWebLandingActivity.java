/*
 * Shows a landing page URL inside the app, with a thin horizontal progress bar above a WebView,
 * both built in code. The intent supplies the URL as "link" and the request id as "requestid"; the
 * activity finishes when RequestCache has no matching request. It sends landing-page shown and
 * closed messages to the holder. LandingChromeClient drives the progress bar from load progress,
 * and the WebViewClient keeps all navigation in this WebView.
 */
package com.calvanor.null_.view;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.calvanor.null_.core.RequestCache;
import com.calvanor.null_.core.RequestHolder;
import com.calvanor.null_.enums.CTMsgEnum;
import com.calvanor.null_.utils.Utils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public class InnerWebLandingActivity extends Activity {


    /**
     * Generated once per process and assigned in onCreate so findViewById can find the views after
     * setContentView.
     */
    private static final int loadingBarId = Utils.generateViewId();
    private static final int webViewId = Utils.generateViewId();
    private RequestHolder requestHolder;
    private ProgressBar progressBar;
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RelativeLayout relativeLayout = new RelativeLayout(this);
        relativeLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        ProgressBar loadingBar = new ProgressBar(this);
        loadingBar.setId(loadingBarId);
        // A default ProgressBar is indeterminate only, and setIndeterminate(false) has no effect
        // while the private mOnlyIndeterminate is true. Clearing it here lets the bar show
        // determinate progress. If the field is missing, onCreate throws IllegalArgumentException.
        Field onlyIndeterminateField = FieldUtils.findField(loadingBar.getClass(), "mOnlyIndeterminate");
        if (onlyIndeterminateField == null) {
            throw new IllegalArgumentException("Could not find field [" + "mOnlyIndeterminate" + "] on target [" + loadingBar + "]");
        }
        // setAccessible is needed only when the field or its declaring class is not public.
        if (!Modifier.isPublic(onlyIndeterminateField.getModifiers()) || !Modifier.isPublic(onlyIndeterminateField.getDeclaringClass().getModifiers())) {
            onlyIndeterminateField.setAccessible(true);
        }
        try {
            onlyIndeterminateField.set(loadingBar, false);
        } catch (IllegalAccessException e) {
            Log.e("zbkc", "", e);
        }
        loadingBar.setIndeterminate(false);
        loadingBar.setMax(100);
        loadingBar.setProgressDrawable(Utils.getDrawable(android.R.drawable.progress_horizontal));
        loadingBar.setIndeterminateDrawable(Utils.getDrawable(android.R.drawable.progress_indeterminate_horizontal));
        relativeLayout.addView(loadingBar, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, Utils.dp2px(3)));
        WebView landingView = new WebView(this);
        landingView.setId(webViewId);
        landingView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // Placing the WebView below the 3 dp bar keeps the two from overlapping.
        layoutParams.addRule(RelativeLayout.BELOW, loadingBarId);
        relativeLayout.addView(landingView, layoutParams);
        setContentView(relativeLayout);
        String link = getIntent().getStringExtra("link");
        // The id is -1 when the extra is absent. When the lookup gives null, the activity finishes
        // before sending any message, and onDestroy then sends none either.
        this.requestHolder = RequestCache.getRequest(getIntent().getIntExtra("requestid", -1));
        if (this.requestHolder == null) {
            finish();
            return;
        }
        this.requestHolder.sendAdMsg(CTMsgEnum.MSG_ID_LANDING_PAGE_SHOW);
        this.progressBar = findViewById(loadingBarId);
        this.webView = findViewById(webViewId);
        this.webView.getSettings().setAppCacheEnabled(true);
        this.webView.setWebChromeClient(new LandingChromeClient());
        // Loading the URL and returning true keeps every followed link in this WebView rather than
        // handing it to another app.
        this.webView.setWebViewClient(new WebViewClient() {
            @Override
            public final boolean shouldOverrideUrlLoading(WebView webView, String url) {
                webView.loadUrl(url);
                return true;
            }
        });
        this.webView.loadUrl(link);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the shown message from onCreate; a null holder means neither message is sent.
        if (this.requestHolder != null) {
            this.requestHolder.sendAdMsg(CTMsgEnum.MSG_ID_LANDING_PAGE_CLOSED);
        }
    }

    final class LandingChromeClient extends WebChromeClient {
        LandingChromeClient() {
        }

        @Override
        public final void onProgressChanged(WebView webView, int newProgress) {
            // newProgress runs 0 to 100, which matches setMax(100), so no scaling is needed.
            InnerWebLandingActivity.this.progressBar.setProgress(newProgress);
            super.onProgressChanged(webView, newProgress);
        }

        @Override
        public final void onReceivedTitle(WebView webView, String title) {
            super.onReceivedTitle(webView, title);
        }
    }
}
