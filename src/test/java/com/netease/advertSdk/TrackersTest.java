/*
 * Robolectric tests for the advert trackers: AppsFlyer start-up, the Facebook event logger and
 * Firebase custom events. Each tracker is driven through its static entry points. Results are
 * checked through properties in AdvertMgr, AppsFlyer's property store or the log. Timed steps are
 * not waited for: the test idles the paused main looper by given amounts, so each delay is crossed
 * at a known point.
 */
package com.netease.advertSdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.os.Looper;
import android.provider.Settings;

import com.appsflyer.AppsFlyerLib;
import com.appsflyer.AppsFlyerProperties;
import com.facebook.FacebookSdk;
import com.netease.advertSdk.base.AdvertMgr;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class TrackersTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Joins every message logged under tag, one per line, so an assertion can search all of them
     * with contains. Returns an empty string when nothing was logged under that tag.
     */
    private static String logs(String tag) {
        StringBuilder sb = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) sb.append(item.msg).append('\n');
        return sb.toString();
    }

    @Test
    public void appsFlyerInitFallsBackToAndroidIdAfterThreeSeconds() {
        // The Android ID is put into the secure settings before init, so the fallback has a known
        // value to hand over.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "android-id-1");
        SdkAppsflyer.appsFlyerInit(app);
        assertEquals("testDevKey", AdvertMgr.getInst().getPropStr("APPSFLYER_DEV_KEY"));
        // 2900 ms is short of the 3 s fallback, so no user ID may be set yet. The next 200 ms
        // brings the total to 3100 ms, past it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertNull(AppsFlyerProperties.getInstance().getString("AppUserId"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));

        // init is called after the fallback has fired. The test expects it to have copied the
        // Android ID and the AppsFlyer UID into AdvertMgr properties.
        SdkAppsflyer.init(app, "testDevKey", "USD");
        assertEquals("android-id-1", AdvertMgr.getInst().getPropStr("APPSFLYER_APP_USER_ID"));
        assertEquals(AppsFlyerLib.getInstance().getAppsFlyerUID(app), AdvertMgr.getInst().getPropStr("APPSFLYER_UID"));

        // The params JSON is expected to be ignored; the event name alone stops tracking.
        SdkAppsflyer.handleCustomEvent("stopTracking", "{\"ignored\":1}");
        assertTrue(AppsFlyerLib.getInstance().isStopped());
    }

    @Test
    public void appsFlyerInitReadsNtunisdkCfgWhenNtunisdkConfigIsMissing() throws Exception {
        // The zip holds only assets/ntunisdk.cfg and is mounted as the sole asset path. The
        // wrapped context therefore sees no other config file, and init has to read this one.
        File apk = new File(app.getCacheDir(), "cfg.apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/ntunisdk.cfg"));
            zip.write("{\"NO_ANDROIDID\":1}".getBytes());
        }
        AssetManager assets = new AssetManager();
        assets.addAssetPath(apk.getPath());
        Context onlyCfg = new ContextWrapper(app) {
            @Override public AssetManager getAssets() { return assets; }
        };
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "android-id-2");
        // The anonymous Application hands out the wrapped context, so init reads its assets
        // through it.
        SdkAppsflyer.appsFlyerInit(new Application() {
            @Override public Context getApplicationContext() { return onlyCfg; }
        });
        // NO_ANDROIDID=1: the Android ID is handed over only by the 3 s fallback
        assertNotEquals("android-id-2", AppsFlyerProperties.getInstance().getString("AppUserId"));
        // 3100 ms crosses the 3 s fallback, after which the ID is expected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertEquals("android-id-2", AppsFlyerProperties.getInstance().getString("AppUserId"));
    }

    @Test
    public void facebookLogEventSumsFbValue2SumAndDropsItFromParams() {
        FacebookSdk.setApplicationId("1234");
        FacebookSdk.sdkInitialize(app);
        AdvertMgr.getInst().setPropStr("DEBUG_MODE", "1");
        SdkFacebook.init(app);
        // The FB_VALUE2SUM value 9.99 is expected to become _valueToSum and vanish from the
        // params, while item passes through. A params string that is not JSON still gets its event
        // logged by name.
        SdkFacebook.logEvent("buy", "{\"FB_VALUE2SUM\":\"9.99\",\"item\":\"sword\"}", null);
        SdkFacebook.logEvent("plain", "abc", null);
        // onPause is expected to log the deactivate event, which the last assertion looks for.
        SdkFacebook.onPause();
        String events = logs("FacebookSDK.AppEvents");
        assertTrue(events, events.contains("\"_valueToSum\":9.99"));
        assertTrue(events, events.contains("\"item\":\"sword\""));
        assertFalse(events, events.contains("FB_VALUE2SUM"));
        assertTrue(events, events.contains("\"_eventName\":\"plain\""));
        assertTrue(events, events.contains("\"_eventName\":\"fb_mobile_deactivate_app\""));
    }

    @Test
    public void firebaseDropsParamsThatAreNotJson() {
        SdkFirebase.init(app);
        // A JSON params string must not produce the warning; the key=value string must.
        SdkFirebase.handleCustomEvent("level_up", "{\"level\":\"3\"}");
        assertFalse(logs("AdvertFirebase").contains("params is not jsonStr"));
        SdkFirebase.handleCustomEvent("level_up", "level=3");
        assertTrue(logs("AdvertFirebase").contains("params is not jsonStr"));
    }
}
