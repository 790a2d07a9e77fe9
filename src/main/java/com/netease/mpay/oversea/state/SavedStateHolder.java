package com.netease.mpay.oversea.state;

import android.os.Bundle;

/**
 * State that the delegates share. It is saved into the stub's instance state under its own key
 * and restored from it, so it survives the activity (and its process) being recreated.
 */
public class SavedStateHolder {
    private static final String KEY = "netease_mpay_oversea__saved_state";
    private static final SavedStateHolder INSTANCE = new SavedStateHolder();

    private final Bundle state = new Bundle();

    public static SavedStateHolder getInstance() {
        return INSTANCE;
    }

    /**
     * The shared values; delegates put and read them here.
     */
    public Bundle getState() {
        return state;
    }

    public void save(Bundle outState) {
        outState.putBundle(KEY, new Bundle(state));
    }

    public void restore(Bundle savedInstanceState) {
        Bundle saved = savedInstanceState.getBundle(KEY);
        if (saved != null) {
            state.clear();
            state.putAll(saved);
        }
    }
}
