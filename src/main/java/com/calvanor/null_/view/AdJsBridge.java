/*
 * Exposes methods to the ad page's JavaScript through @JavascriptInterface. Each one turns a page
 * action into an ad message on the RequestHolder, or opens a link in an external browser.
 */
package com.calvanor.null_.view;

import android.content.Intent;
import android.net.Uri;
import android.webkit.JavascriptInterface;

import com.calvanor.null_.core.RequestHolder;
import com.calvanor.null_.enums.CTMsgEnum;
import com.calvanor.null_.utils.ContextHolder;
import com.calvanor.null_.utils.YeLog;

public final class AdJsBridge {
    RequestHolder requestHolder;

    public AdJsBridge(RequestHolder holder) {
        this.requestHolder = holder;
    }

    @JavascriptInterface
    public final void open() {
        this.requestHolder.sendAdMsg(CTMsgEnum.MSG_ID_AD_CLICKED);
    }

    @JavascriptInterface
    public final void close() {
        this.requestHolder.sendAdMsg(CTMsgEnum.MSG_ID_AD_CLICK_CLOSED);
    }

    /**
     * Only http and https links are opened; any other scheme, or a null scheme from a relative
     * URL, is logged and dropped. Any exception, for example from a null url, is logged rather
     * than thrown back into the page.
     */
    @JavascriptInterface
    public final void openChoicesLink(String url) {
        try {
            YeLog.i("openChoicesLink: url >> " + url);
            Uri uri = Uri.parse(url);
            String scheme = uri.getScheme();
            if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
                YeLog.i("openChoicesLink: unsupported url scheme");
                return;
            }
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            // NEW_TASK is needed when starting from the application context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Checks that some activity can handle the intent, because startActivity with nothing
            // to resolve throws ActivityNotFoundException.
            if (intent.resolveActivity(ContextHolder.getGlobalAppContext().getPackageManager()) != null) {
                ContextHolder.getGlobalAppContext().startActivity(intent);
            }
        } catch (Exception e) {
            YeLog.i("openChoicesLink failed::" + e.getMessage());
        }
    }

    /**
     * Always returns 0.
     */
    @JavascriptInterface
    public final int getPlatformType() {
        return 0;
    }
}
