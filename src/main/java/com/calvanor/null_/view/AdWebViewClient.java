/*
 * Turns a WebView page load into a render message for the RequestHolder. onReceivedError marks the
 * load as failed, and onPageFinished sends MSG_ID_RENDER_SUCCESSFUL or MSG_ID_RENDER_FAIL from
 * that mark. The other callbacks only log and defer to the default behaviour.
 */
package com.calvanor.null_.view;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.calvanor.null_.core.RequestHolder;
import com.calvanor.null_.enums.CTMsgEnum;
import com.calvanor.null_.utils.YeLog;

public final class AdWebViewClient extends WebViewClient {
    private RequestHolder requestHolder;
    /**
     * Starts true and is only ever set false, never reset, so after one error every later
     * onPageFinished reports failure.
     */
    private boolean pageLoadedOk = true;

    public AdWebViewClient(RequestHolder requestHolder) {
        this.requestHolder = requestHolder;
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView webView, String url) {
        YeLog.i("CTWebViewClient", "shouldOverrideUrlLoading: ");
        return super.shouldOverrideUrlLoading(webView, url);
    }

    @Override
    public final void onPageStarted(WebView webView, String url, Bitmap favicon) {
        YeLog.i("CTWebViewClient", "onPageStarted: ");
        super.onPageStarted(webView, url, favicon);
    }

    /**
     * The result depends on onReceivedError having run before onPageFinished for the same load.
     */
    @Override
    public final void onPageFinished(WebView webView, String url) {
        YeLog.i("CTWebViewClient", "onPageFinished: " + this.pageLoadedOk);
        super.onPageFinished(webView, url);
        if (this.pageLoadedOk) {
            this.requestHolder.sendAdMsg(CTMsgEnum.MSG_ID_RENDER_SUCCESSFUL);
        } else {
            this.requestHolder.sendAdMsg(CTMsgEnum.MSG_ID_RENDER_FAIL);
        }
    }

    @Override
    public final void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
        YeLog.i("CTWebViewClient", "onReceivedError: ");
        super.onReceivedError(webView, errorCode, description, failingUrl);
        this.pageLoadedOk = false;
    }

    /**
     * The load stops on any SSL error instead of proceeding.
     */
    @Override
    public final void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
        YeLog.i("CTWebViewClient", "onReceivedSslError: ");
        sslErrorHandler.cancel();
        super.onReceivedSslError(webView, sslErrorHandler, sslError);
    }
}
