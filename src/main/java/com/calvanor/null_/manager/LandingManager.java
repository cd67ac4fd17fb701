/*
 * Handles an ad click in two passes through the holder's messages. With no landing stored yet,
 * handleLanding only sends MSG_ID_DEEP_PARSE_STARTED. resolveDeepLink then follows the click
 * link's HTTP redirects on a worker thread, stores the final URL in the holder and reports success
 * or failure. Once a landing is stored, handleLanding tries the ad's deep link first, opens a
 * non-web landing in an app that handles it, and sends web landings, or those no app takes, to
 * InnerWebLandingActivity.
 */
package com.calvanor.null_.manager;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.calvanor.null_.core.RequestHolder;
import com.calvanor.null_.enums.CTMsgEnum;
import com.calvanor.null_.utils.ContextHolder;
import com.calvanor.null_.utils.ThreadPoolProxy;
import com.calvanor.null_.utils.Utils;
import com.calvanor.null_.view.InnerWebLandingActivity;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;

/**
 * Resolves where an ad's click link leads and opens it: the app's deep link, a store or app link,
 * or a web page in InnerWebLandingActivity.
 */
public final class LandingManager {
    /**
     * Caps the hops so a redirect loop ends; after 10 hops the last URL is returned even if it
     * would redirect again.
     */
    private static final int MAX_REDIRECTS = 10;

    /**
     * Follows the click link's redirects on a worker thread; the holder keeps the landing.
     */
    public static void resolveDeepLink(final RequestHolder holder, final boolean preParse) {
        ThreadPoolProxy.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // A landing that is already stored, for example from a pre-parse, is kept, so
                    // a second call only resends success and makes no network request.
                    if (holder.getLandingUrl() == null) {
                        holder.setLandingUrl(resolve(holder.getAdsVO().clkUrl));
                    }
                    holder.sendAdMsg(preParse ? CTMsgEnum.MSG_ID_DEEP_PRE_PARSE_SUCCESSFUL : CTMsgEnum.MSG_ID_DEEP_PARSE_SUCCESSFUL);
                } catch (Exception e) {
                    // Any exception lands here: a null clkUrl, an HTTP error code or a timeout.
                    holder.sendAdMsg(preParse ? CTMsgEnum.MSG_ID_DEEP_PRE_PARSE_FAILED : CTMsgEnum.MSG_ID_DEEP_PARSE_FAILED);
                }
            }
        });
    }

    private static String resolve(String url) throws IOException {
        // Only http and https URLs are requested; any other scheme, such as a store link, is
        // returned as the landing unchanged.
        for (int i = 0; i < MAX_REDIRECTS && isWeb(url); i++) {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Redirects are turned off so each Location header is seen and counted here.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            try {
                int code = connection.getResponseCode();
                // Any 4xx or 5xx fails the whole parse, not just this hop.
                if (code >= 400) {
                    throw new IOException("landing error code : " + code);
                }
                String location = connection.getHeaderField("Location");
                // A non-3xx answer, or a 3xx without Location, ends the chain at the current URL.
                if (code / 100 != 3 || location == null) {
                    return url;
                }
                // A relative Location is resolved against the current URL, so "/next" keeps the
                // current scheme and host.
                url = URI.create(url).resolve(location).toString();
            } finally {
                connection.disconnect();
            }
        }
        return url;
    }

    private static boolean isWeb(String url) {
        String scheme = Uri.parse(url).getScheme();
        // The scheme is compared ignoring case, so "HTTPS" also counts as web.
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    /**
     * On a click: the landing is resolved first (the parse steps come back here), then opened.
     */
    public static void handleLanding(RequestHolder holder) {
        String landing = holder.getLandingUrl();
        // The parse will call this method again once the landing is stored.
        if (landing == null) {
            holder.sendAdMsg(CTMsgEnum.MSG_ID_DEEP_PARSE_STARTED);
            return;
        }
        Context context = ContextHolder.getGlobalAppContext();
        String deepLink = holder.getAdsVO().dlUrl;
        // If the deep link opens, the landing is never opened. If it fails, the fail message is
        // sent and the method falls through to the landing.
        if (Utils.isValid(deepLink)) {
            if (view(context, deepLink)) {
                holder.sendAdMsg(CTMsgEnum.MSG_ID_LANDING_DEEP_SUCCESSFUL);
                return;
            }
            holder.sendAdMsg(CTMsgEnum.MSG_ID_LANDING_DEEP_FAIL);
        }
        // Web landings go straight to the in-app page without trying view. Other landings open in
        // an external app and reach the in-app page only when no activity resolves.
        if (isWeb(landing) || !view(context, landing)) {
            Intent intent = new Intent(context, InnerWebLandingActivity.class);
            intent.putExtra("link", landing);
            intent.putExtra("requestid", holder.getRequestId());
            // The application context is not an Activity, so starting an activity from it needs
            // NEW_TASK.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    private static boolean view(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Checking resolveActivity first avoids ActivityNotFoundException when no app handles the
        // URL.
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            return false;
        }
        context.startActivity(intent);
        return true;
    }
}
