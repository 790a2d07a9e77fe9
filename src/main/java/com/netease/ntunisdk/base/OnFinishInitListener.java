package com.netease.ntunisdk.base;

/**
 * Set by the game on init; told once the channel SDK has finished initialising (0 is success).
 */
public interface OnFinishInitListener {
    void finishInit(int code);
}
