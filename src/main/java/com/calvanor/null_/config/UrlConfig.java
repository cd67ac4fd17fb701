package com.calvanor.null_.config;

public final class UrlConfig {

    private static String baseUrl = "";
    private static String altBaseUrl = "";

    public static String templateUrl = baseUrl + "v3/template/get";
    public static String adUrl = baseUrl + "v3/ad/get";
    public static String nativeUrl = baseUrl + "v3/native/get";
    public static String appwallUrl = baseUrl + "v3/appwall/get";
    public static String cacheUrl = baseUrl + "v3/cache/get";
    public static String clickRedirectUrl = altBaseUrl + "android/v2/click_redirect";
    public static String debugUrl = altBaseUrl + "debug/v2/android";
    public static String searchUrl = baseUrl + "v3/search/get";
    public static String ngpUrl = baseUrl + "v3/ngp/get";

    public static String extraUrlA = "";
    public static String extraUrlB = "";
    public static String extraUrlC = "";
}
