/*
 * Holds server endpoints as static strings derived from two base URLs; each setter rebuilds only
 * its own group of endpoints, so a value read before a later setter call goes stale.
 */
package com.calvanor.null_.config;

public final class UrlConfig {

    private static String baseUrl = "";
    private static String altBaseUrl = "";

    public static String templateUrl;
    public static String adUrl;
    public static String nativeUrl;
    public static String appwallUrl;
    public static String cacheUrl;
    public static String clickRedirectUrl;
    public static String debugUrl;
    public static String searchUrl;
    public static String ngpUrl;

    /**
     * Not derived from either base; these stay empty unless assigned directly.
     */
    public static String rewardVideoUrl = "";
    public static String extraUrlB = "";
    public static String extraUrlC = "";

    static {
        // Runs after the empty bases are assigned, so every derived field holds a bare relative
        // path instead of null until a real base is set.
        setBaseUrl(baseUrl);
        setAltBaseUrl(altBaseUrl);
    }

    /**
     * The setting that points the SDK at its ad server, e.g. "http://127.0.0.1:8080/".
     */
    public static void setBaseUrl(String url) {
        baseUrl = url;
        // The base is joined with no separator, so it must end with a slash or the path runs
        // straight into the host part.
        templateUrl = baseUrl + "v3/template/get";
        adUrl = baseUrl + "v3/ad/get";
        nativeUrl = baseUrl + "v3/native/get";
        appwallUrl = baseUrl + "v3/appwall/get";
        cacheUrl = baseUrl + "v3/cache/get";
        searchUrl = baseUrl + "v3/search/get";
        ngpUrl = baseUrl + "v3/ngp/get";
    }

    /**
     * Where click redirects and debug reports go; the template's tbk sets it.
     */
    public static void setAltBaseUrl(String url) {
        altBaseUrl = url;
        clickRedirectUrl = altBaseUrl + "android/v2/click_redirect";
        debugUrl = altBaseUrl + "debug/v2/android";
    }
}
