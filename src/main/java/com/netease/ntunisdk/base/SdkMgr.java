package com.netease.ntunisdk.base;

/**
 * Holds the SDK whose properties are the global ones that every plug-in reads and writes: the
 * first channel SDK the game creates, unless the game sets another.
 */
public class SdkMgr {
    private static SdkBase inst;

    public static SdkBase getInst() {
        return inst;
    }

    public static void setInst(SdkBase sdk) {
        inst = sdk;
    }
}
