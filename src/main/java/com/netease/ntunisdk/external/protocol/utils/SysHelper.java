package com.netease.ntunisdk.external.protocol.utils;

import android.app.Activity;
import android.os.Process;

public class SysHelper {
    /**
     * Ends the game: finishes the activity, then kills this process.
     */
    public static void killProcess(Activity activity) {
        activity.finish();
        Process.killProcess(Process.myPid());
    }
}
