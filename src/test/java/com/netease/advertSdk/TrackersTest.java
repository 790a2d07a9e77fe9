package com.netease.advertSdk;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TrackersTest {
    @Test
    public void firebase() {
        SdkFirebase.init(RuntimeEnvironment.getApplication());
        SdkFirebase.handleCustomEvent("e", "{\"a\":\"b\"}");
    }
}
