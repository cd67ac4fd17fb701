/*
 * Supplies the HTTPS settings HttpRunnable applies: the platform default socket factory and a
 * verifier that hands each check to the default hostname verifier.
 */
package com.calvanor.null_.utils;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;

public final class SslUtils {
    // hostname校验器
    private static final HostnameVerifier DEFAULT_VERIFIER = new HostnameVerifier() {
        // The default is looked up on each call, so this follows whatever default
        // HttpsURLConnection holds at that time.
        public boolean verify(String s, SSLSession sslSession) {
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(s, sslSession);
        }
    };

    public static SSLSocketFactory createSocketFactory() {
        return (SSLSocketFactory) SSLSocketFactory.getDefault();
    }

    public static HostnameVerifier getHostnameVerifier() {
        return DEFAULT_VERIFIER;
    }
}
