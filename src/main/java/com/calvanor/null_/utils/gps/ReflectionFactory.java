/*
 * Builds a new MethodInvoker for a target and method name on each call.
 */
package com.calvanor.null_.utils.gps;

public final class ReflectionFactory {
    static ReflectionFactory instance = new ReflectionFactory();

    public static ReflectionUtils.MethodInvoker forMethod(Object target, String methodName) {
        return new ReflectionUtils.MethodInvoker(target, methodName);
    }
}
