/*
 * Calls static methods of a video ad manager class that is looked up by name through reflection.
 * Each call resolves the class and method afresh, and any Throwable, such as a missing class, is
 * caught and logged rather than thrown.
 */
package com.calvanor.null_.utils;

import android.util.Log;

import com.calvanor.null_.core.CTError;
import com.calvanor.null_.core.RequestHolder;
import com.calvanor.null_.enums.VideoLoadType;

import java.lang.reflect.Method;

public final class VideoAdBridge {
    private static String targetClassName = "com.calvanor.videoads.core.VideoAdManager";

    /**
     * 通过反射将响应交给 VideoAdManager 处理
     * @param holder 用来返回处理结果
     * @param data 响应数据
     */
    public static void dispatchResponse(RequestHolder holder, byte[] data) {
        try {
            // The response bytes are decoded with the platform default charset before being passed
            // on as a String.
            String response = new String(data);
            Class manager = Class.forName(targetClassName);
            Method method = manager.getDeclaredMethod("handleResponse",
                    RequestHolder.class, String.class);
            method.setAccessible(true);
            // The null receiver requires handleResponse to be static; an exception thrown inside
            // it arrives wrapped in InvocationTargetException and is handled by the catch below.
            method.invoke(null, holder, response);
            YeLog.d("CTService", "invoke handle response success");
        } catch (Throwable e) {
            // Only preload requests are failed back: references are decremented and the listener
            // gets ERR_OTHEHR, while other load types are just logged.
            if (holder.getVideoLoadType() == VideoLoadType.PRELOAD) {
                decrementAllRef();
                holder.getVideoAdLoadListener().onError(CTError.ERR_OTHEHR);
            }
            YeLog.d("CTService", "invoke handle response failed -> " + Log.getStackTraceString(e));
        }
    }

    /**
     * 通过反射获取 creative cids
     * @return 获取失败时返回空字符串
     */
    public static String fetchCreativeCids() {
        // An empty string is returned when the lookup or call fails; a null from the method itself
        // is passed through unchanged.
        String result = "";
        try {
            Class manager = Class.forName(targetClassName);
            Method method = manager.getDeclaredMethod("getCreativeCids");
            method.setAccessible(true);
            result = (String) method.invoke(null);
            YeLog.d("CTService", "invoke getCreativeCids success");
        } catch (Throwable e) {
            YeLog.d("CTService", "invoke getCreativeCids failed -> " + Log.getStackTraceString(e));
        }
        return result;
    }

    public static void resetCreativeRef() {
        try {
            Class manager = Class.forName(targetClassName);
            Method method = manager.getDeclaredMethod("resetCreative");
            method.setAccessible(true);
            method.invoke(null);
            YeLog.d("CTService", "invoke resetCreativeRef success");
        } catch (Throwable e) {
            YeLog.d("CTService", "invoke resetCreativeRef failed -> " + Log.getStackTraceString(e));
        }
    }

    /**
     * Also called by dispatchResponse when a preload fails; its own failure is only logged.
     */
    public static void decrementAllRef() {
        try {
            Class manager = Class.forName(targetClassName);
            Method method = manager.getDeclaredMethod("decrementAllRef");
            method.setAccessible(true);
            method.invoke(null);
            YeLog.d("CTService", "invoke decrementAllRef success");
        } catch (Throwable e) {
            YeLog.d("CTService", "invoke decrementAllRef failed -> " + Log.getStackTraceString(e));
        }
    }
}
