/*
 * Finds and calls methods by name through reflection. A MethodInvoker collects the class,
 * parameter types and arguments; invoke then looks the method up with findMethod, which climbs the
 * class hierarchy, and calls it.
 */
package com.calvanor.null_.utils.gps;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public final class ReflectionUtils {
    /**
     * getDeclaredMethod sees private methods but only on that exact class, so the loop climbs
     * superclasses until null. Parameter types must match exactly, and a null clazz throws
     * NoSuchMethodException at once.
     */
    public static Method findMethod(Class<?> clazz, String methodName, Class<?>... args) throws NoSuchMethodException {
        while (clazz != null) {
            try {
                return clazz.getDeclaredMethod(methodName, args);
            } catch (NoSuchMethodException e) {
                clazz = clazz.getSuperclass();
            }
        }
        throw new NoSuchMethodException();
    }

    public static final class MethodInvoker {
        private final String methodName;
        private final Object target;
        /**
         * Defaults to the target's runtime class; with a null target it must be set before invoke,
         * or findMethod throws NoSuchMethodException.
         */
        Class<?> targetClass;
        List<Class<?>> parameterTypes;
        List<Object> arguments;
        boolean isStatic;
        /**
         * Always true here, so invoke makes every found method accessible, including private ones.
         */
        private boolean accessible = true;

        public MethodInvoker(Object target, String methodName) {
            this.target = target;
            this.methodName = methodName;
            this.parameterTypes = new ArrayList();
            this.arguments = new ArrayList();
            this.targetClass = target != null ? target.getClass() : null;
        }

        /**
         * parameterTypes and arguments are matched by index, so they must be added in the same
         * order.
         */
        public final Object invoke() throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
            Object receiver;
            Method findMethod = ReflectionUtils.findMethod(this.targetClass, this.methodName, this.parameterTypes.toArray(new Class[0]));
            if (this.accessible) {
                findMethod.setAccessible(true);
            }
            Object[] array = this.arguments.toArray();
            if (this.isStatic) {
                receiver = null;
            } else {
                receiver = this.target;
            }
            return findMethod.invoke(receiver, array);
        }
    }
}
