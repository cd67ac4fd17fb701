/*
 * WebView that renders a RequestHolder's HTML ad string. The constructor configures it and then
 * loads the HTML. AdWebViewClient reports the render result, and AdJsBridge, registered as "ct"
 * only for the ct source type, lets the page send click and close events. Touches reach the
 * WebView only for that same source type.
 */
package com.calvanor.null_.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.MotionEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.calvanor.null_.core.AdTemplateConfig;
import com.calvanor.null_.core.RequestHolder;
import com.calvanor.null_.utils.ContextHolder;

public class CTAdWebView extends WebView {
    private RequestHolder requestHolder;

    public CTAdWebView(Context context) {
        super(context);
    }

    /**
     * Setup runs before the HTML is loaded so the client and bridge are in place when the page
     * starts.
     */
    public CTAdWebView(RequestHolder holder) {
        super(ContextHolder.getGlobalAppContext());
        this.requestHolder = holder;
        setupWebView(holder);
        loadDataWithBaseURL("", holder.getH5String(), "text/html", "utf-8", "");
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private void setupWebView(RequestHolder holder) {
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        // A transparent background lets whatever sits behind the view show where the page draws
        // nothing.
        setBackgroundColor(Color.TRANSPARENT);
        getSettings().setJavaScriptEnabled(true);
        AdJsBridge adJsBridge = new AdJsBridge(holder);
        if (holder.getAdSourceType() == AdTemplateConfig.AdSourceType.ct) {
            addJavascriptInterface(adJsBridge, "ct");
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // removeJavascriptInterface exists only from API 11, hence the version check.
            removeJavascriptInterface("searchBoxJavaBredge_");
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // setMixedContentMode exists only from API 21; ALWAYS_ALLOW lets an https page load
            // http resources.
            getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        setWebViewClient(new AdWebViewClient(holder));
    }

    /**
     * Returning false leaves the touch unhandled by this view, so for other source types the page
     * never sees it and parent views can handle it.
     */
    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        if (this.requestHolder.getAdSourceType() == AdTemplateConfig.AdSourceType.ct) {
            return super.onTouchEvent(motionEvent);
        }
        return false;
    }
}
