/*
 * Stand-in for MobVista's constants (the SDK is not served here).
 */
package com.mobvista.msdk;

public class MobVistaConstans {
    public static boolean INIT_UA_IN = true;
}
