/*
 * Looks up VMRuntime.getRuntime and trackExternalFree once, by reflection; trackFree forwards to
 * that method and returns false when the lookup failed or the call throws.
 */
package com.sydaro.util;

import java.lang.reflect.Method;

/** Tells dalvik's VMRuntime about freed bitmap memory where that runtime has it; elsewhere does nothing. */
public class VMRuntimeHack {
    private Object runtime;
    private Method trackFree;

    public VMRuntimeHack() {
        try {
            // Every failure here, even a missing class, is caught, so construction never throws.
            Class<?> cl = Class.forName("dalvik.system.VMRuntime");
            runtime = cl.getMethod("getRuntime").invoke(null);
            trackFree = cl.getMethod("trackExternalFree", long.class);
        } catch (Throwable e) {
            runtime = null;
        }
    }

    public boolean trackFree(long size) {
        if (runtime == null) {
            return false;
        }
        try {
            return (Boolean) trackFree.invoke(runtime, size);
        } catch (Throwable e) {
            return false;
        }
    }
}
