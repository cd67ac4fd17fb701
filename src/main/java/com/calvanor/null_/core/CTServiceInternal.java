package com.calvanor.null_.core;

import android.util.Base64;

import com.calvanor.null_.utils.ContextHolder;
import com.calvanor.null_.utils.Utils;

import java.nio.charset.StandardCharsets;

final class CTServiceInternal {

    /**
     * The user a reward video request names (cust): the Android id, Base64 coded.
     */
    static String getCodedUserID() {
        String androidId = String.valueOf(Utils.getAndroidId(ContextHolder.getGlobalAppContext()));
        return Base64.encodeToString(androidId.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP | Base64.URL_SAFE);
    }
}
