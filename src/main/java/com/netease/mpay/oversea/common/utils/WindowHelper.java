package com.netease.mpay.oversea.common.utils;

import android.app.Activity;
import android.view.WindowManager;

/**
 * Sizes the activity's window to fill the screen; called again after a configuration change.
 */
public class WindowHelper {
    public static void adjustWindow(Activity activity) {
        activity.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT);
    }
}
