/*
 * Shows a titled message with a positive and a negative button on the given activity; each
 * listener runs when its button is clicked.
 */
package com.netease.ntunisdk.external.protocol.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * A plain two-button alert.
 */
public class AlerterEx {
    private final Activity mActivity;

    public AlerterEx(Activity activity) {
        mActivity = activity;
    }

    public void alert(String title, String message, String okText, DialogInterface.OnClickListener okListener,
                      String backText, DialogInterface.OnClickListener backListener) {
        // show() must run on the activity's UI thread; a null listener leaves its button only
        // closing the dialog.
        new AlertDialog.Builder(mActivity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(okText, okListener)
                .setNegativeButton(backText, backListener)
                .show();
    }
}
