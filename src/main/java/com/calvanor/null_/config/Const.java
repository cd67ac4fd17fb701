package com.calvanor.null_.config;

import java.util.Locale;

public final class Const {

    // the SDK's version, sent as sv
    private static final String VERSION_NUMBER = "1.0.0";

    // the device's country, sent as country
    public static final String COUNTRY = Locale.getDefault().getCountry();

    // the password the ad server encrypts with (see Decryptor)
    public static final String commonPwd = "ct-common-pwd";

    public static String getVersionNumber() {
        return VERSION_NUMBER;
    }
}
