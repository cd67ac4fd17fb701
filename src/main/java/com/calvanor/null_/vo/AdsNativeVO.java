package com.calvanor.null_.vo;

/**
 * A native ad: the fields an app lays out itself.
 */
public class AdsNativeVO extends AdsVO {

    public NativeData nativeData = new NativeData();

    public static class NativeData {
        public String title;
        public String desc;
        public String icon;
        public String largeImage;
        public String buttonStr;
        public String rate;
        public int offerType;
        public String adChoicesLinkUrl;
    }
}
