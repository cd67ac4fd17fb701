/*
 * Defines the SDK's error codes and a fixed catalogue of shared error objects, each pairing a
 * three-digit code string with a short message. Code and message are set once in the constructor
 * and only read afterwards. toString joins them into a single token for logs. The BaseVO extension
 * hooks carry no data in this class.
 */
package com.calvanor.null_.core;

import android.support.annotation.Keep;

import com.calvanor.null_.vo.BaseVO;

/**
 * Ad请求过程中，可能遇到的错误
 *
 */
@Keep
public class CTError implements BaseVO{
    //----------errorCode--------------
    private static final String ERR_CODE_TRACK = "000";
    /**
     * Codes are zero-padded strings, not numbers, so they keep their leading zeros in toString
     * output.
     */
    private static final String ERR_CODE_INVALID_INPUT = "001";
    private static final String ERR_CODE_NETWORK = "002";
    private static final String ERR_CODE_REAL_API = "003";
    private static final String ERR_CODE_INVALID_DATA = "004";
    private static final String ERR_CODE_RENDER_FAIL = "005";
    private static final String ERR_CODE_LANDING_URL = "006";
    private static final String ERR_CODE_TO_DEFAULT_MARKET = "007";
    private static final String ERR_CODE_DL_URL = "008";
    private static final String ERR_CODE_DL_URL_JUMP = "009";
    private static final String ERR_CODE_APK_DOWNLOAD_URL = "010";
    private static final String ERR_CODE_APK_INSTALL = "011";
    private static final String ERR_CODE_VIDEO_LOAD = "012";
    private static final String ERR_CODE_PAGE_LOAD = "013";
    private static final String ERR_CODE_JAR_UPDATE_VERSION = "014";
    private static final String ERR_CODE_GET_GAID = "015";
    private static final String ERR_CODE_GET_AD_CONFIG = "016";
    private static final String ERR_CODE_INTERSTITIAL_SHOW_NO_AD = "017";
    private static final String ERR_CODE_SLOT_CLOSED = "018";
    private static final String ERR_CODE_SLOT_TP_NULL = "019";
    private static final String ERR_CODE_FB_SDK = "020";
    private static final String ERR_CODE_ADMOB_SDK = "021";//no admob sdk & no admob unit id
    /**
     * This is the only public code in the list, so it is the one that code outside this class can
     * pass to the public constructor.
     */
    public static final String ERR_CODE_VIDEO = "022";
    /**
     * 999 sits apart from the sequential 000 to 022 range and is used by ERR_OTHEHR for errors
     * without a specific cause.
     */
    private static final String ERR_CODE_OTHEHR = "999";
    //---------error instances---------------
    public static final CTError ERR_TRACK = new CTError(ERR_CODE_TRACK, "Track Exception");
    /**
     * These are shared instances. The public constructor can also create new objects with the same
     * code and message, and equals is not overridden, so == and equals only match the very same
     * object.
     */
    public static final CTError ERR_INVALID_INPUT = new CTError(ERR_CODE_INVALID_INPUT, "Invalid Parameter");
    public static final CTError ERR_NETWORK = new CTError(ERR_CODE_NETWORK, "Nerwork Error");
    public static final CTError ERR_REAL_API = new CTError(ERR_CODE_REAL_API, "AdServer Error");
    public static final CTError ERR_INVALID_DATA = new CTError(ERR_CODE_INVALID_DATA, "Invalid Data");
    public static final CTError ERR_RENDER_FAIL = new CTError(ERR_CODE_RENDER_FAIL, "AdRender Failed");
    public static final CTError ERR_LANDING_URL = new CTError(ERR_CODE_LANDING_URL, "Landing Failed");
    public static final CTError ERR_TO_DEFAULT_MARKET = new CTError(ERR_CODE_TO_DEFAULT_MARKET, "Implicitly Landing Failed");
    public static final CTError ERR_DL_URL = new CTError(ERR_CODE_DL_URL, "Deep-Link Exception");
    public static final CTError ERR_DL_URL_JUMP = new CTError(ERR_CODE_DL_URL_JUMP, "Deep-Link Jump Exception");
    public static final CTError ERR_APK_DOWNLOAD_URL = new CTError(ERR_CODE_APK_DOWNLOAD_URL, "DDL Download Exception");
    public static final CTError ERR_APK_INSTALL = new CTError(ERR_CODE_APK_INSTALL, "Package Add Failed");
    public static final CTError ERR_VIDEO_LOAD = new CTError(ERR_CODE_VIDEO_LOAD, "Load Video Exception");
    public static final CTError ERR_PAGE_LOAD = new CTError(ERR_CODE_PAGE_LOAD, "Load Page Exception");
    public static final CTError ERR_JAR_UPDATE_VERSION = new CTError(ERR_CODE_JAR_UPDATE_VERSION, "Update Jar Exception");
    public static final CTError ERR_GET_GAID = new CTError(ERR_CODE_GET_GAID, "No Google Play Service）");
    public static final CTError ERR_GET_AD_CONFIG = new CTError(ERR_CODE_GET_AD_CONFIG, "Obtain Config Failed");
    public static final CTError ERR_INTERSTITIAL_SHOW_NO_AD = new CTError(ERR_CODE_INTERSTITIAL_SHOW_NO_AD, "Unavailable Interstitial Ad");
    public static final CTError ERR_SLOT_CLOSED = new CTError(ERR_CODE_SLOT_CLOSED, "SlotID Closed");
    public static final CTError ERR_SLOT_TP_NULL = new CTError(ERR_CODE_SLOT_TP_NULL, "No Corresponding Template");
    public static final CTError ERR_NO_FB_SDK = new CTError(ERR_CODE_FB_SDK, "Lack Facebook SDK");
    public static final CTError ERR_NO_ADMOB_SDK = new CTError(ERR_CODE_ADMOB_SDK, "Lack Admob SDK");
    /**
     * Shares code 020 with ERR_NO_FB_SDK, so only the message tells a missing placement id from a
     * missing SDK.
     */
    public static final CTError ERR_NO_FB_PID = new CTError(ERR_CODE_FB_SDK, "Lack Facebook PlacementID");
    /**
     * Shares code 021 with ERR_NO_ADMOB_SDK; again, only the message tells the two cases apart.
     */
    public static final CTError ERR_NO_ADMOB_UID = new CTError(ERR_CODE_ADMOB_SDK, "Lack Admob UnitID");
    public static final CTError ERR_OTHEHR = new CTError(ERR_CODE_OTHEHR, "Unknown Error");

    /**
     * Neither field has a setter, so an error's contents stay as constructed.
     */
    private String code;
    private String msg;

    /**
     * Neither argument is checked. A null value is stored as is and prints as "null" in toString.
     */
    public CTError(String code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public String getMsg() {
        return msg;
    }

    public String getCode() {
        return code;
    }


    @Override
    public String toString() {
        // Builds "ERR_" + code + "_" + msg, so ERR_INVALID_INPUT gives ERR_001_Invalid Parameter.
        // 30 is only the starting capacity; longer messages just grow the buffer.
        StringBuilder buf = new StringBuilder(30)
                .append("ERR_")
                .append(code)
                .append("_")
                .append(msg);
        return buf.toString();
    }

    /**
     * No extended data is kept: the getter always returns null and the setter discards its
     * argument.
     */
    @Override
    public Object getExtendedData() {
        return null;
    }

    @Override
    public void setExtendedData(Object obj) {

    }
}
