/*
 * Checks that an invoker from ReflectionFactory finds a private method declared on a superclass of
 * the target object and calls it with the parameter types and arguments added to its lists.
 */
package com.calvanor.null_.utils.gps;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ReflectionUtilsTest {

    static class Base {
        private String greet(String name) {
            return "hello " + name;
        }
    }

    static class Derived extends Base {
    }

    @Test
    public void aPrivateMethodOfASuperclassIsInvoked() throws Exception {
        ReflectionUtils.MethodInvoker invoker = ReflectionFactory.forMethod(new Derived(), "greet");
        invoker.parameterTypes.add(String.class);
        invoker.arguments.add("ad");
        assertEquals("hello ad", invoker.invoke());
    }
}
