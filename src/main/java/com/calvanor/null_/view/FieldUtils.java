/*
 * Looks up a declared field by name on a class or its superclasses, stopping before Object, and
 * returns null when no class in that chain declares it.
 */
package com.calvanor.null_.view;

import java.lang.reflect.Field;

public final class FieldUtils {

    static Field findField(Class clazz, String name) {
        Class currClazz = clazz;
        while (currClazz != Object.class) {
            try {
                return currClazz.getDeclaredField(name);
            } catch (NoSuchFieldException e) {
                currClazz = currClazz.getSuperclass();
            }
        }
        return null;
    }
}
