/*
 * Connects a property store reached through AdvertMgr to the AppsFlyer library. appsFlyerInit,
 * meant for the Application class, loads the "appsflyer_data" config and may turn on verbose
 * logging. It then picks where the customer user ID comes from, either the GAID with an Android ID
 * fallback after 3 seconds or the Android ID directly, and finally inits and starts AppsFlyer with
 * a listener that saves attribution data back as AdvertMgr properties. init(Context, ...) keeps
 * the context, dev key and currency in static fields and publishes the AppsFlyer UID. Every handle
 * method that logs an event returns early until init has stored a context.
 */
package com.netease.advertSdk;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.appsflyer.AFLogger;
import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.AppsFlyerProperties;
import com.netease.advertSdk.base.AdvertMgr;
import com.netease.advertSdk.base.JsonUtils;
import com.netease.ntunisdk.base.utils.GaidUtils;
import com.netease.ntunisdk.base.utils.StrUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Appsflyer SDK
 */
public class SdkAppsflyer {

    private static final String TAG = "SdkAppsflyer";
    private static String devKey;
    private static String currencyCode;
    /**
     * Set only by init; each handle method that logs an event checks it and returns early while it
     * is null.
     */
    private static Context ctx;
    /**
     * Written by the GAID callback and read by the delayed fallback runnable; being static and
     * never reset, once true it stays true for the process.
     */
    private static boolean gaidReady = false;

    /*
     * Call the method in Application class
     * */
    public static void appsFlyerInit(final Application application) {
        Log.i(TAG, TAG + " [appsFlyerInit]");

        if (application == null) {
            Log.i(TAG, TAG + " [appsFlyerInit] context is null");
            return;
        }

        // The application context is captured by the listener, the GAID callback and the delayed
        // runnable, all of which run after this method returns.
        final Context context = application.getApplicationContext();

        // Handed to init below; successful results are saved as JSON strings under the property
        // keys "onInstallConversionDataLoaded" and "onAppOpenAttribution" so other code can read
        // them through AdvertMgr.
        AppsFlyerConversionListener conversionListener = new AppsFlyerConversionListener() {
            @Override
            public void onConversionDataSuccess(Map<String, Object> conversionData) {
                Log.i(TAG, TAG + " [appsFlyerInit] [onInstallConversionDataLoaded]");

                if (conversionData == null) {
                    Log.i(TAG, TAG + " [appsFlyerInit] [onInstallConversionDataLoaded] conversionData is null");
                } else {
                    Log.i(TAG, TAG + " [appsFlyerInit] [onInstallConversionDataLoaded] conversionData=" + conversionData.toString());
                    // Install conversion values are Objects, hence mapToJson here versus
                    // mapStrToJson for the String-valued map in onAppOpenAttribution.
                    AdvertMgr.getInst().setPropStr("onInstallConversionDataLoaded", StrUtil.mapToJson(conversionData).toString());
                }
            }

            @Override
            public void onConversionDataFail(String errorMessage) {
                Log.i(TAG, TAG + " [appsFlyerInit] [onInstallConversionFailure], errorMessage = " + errorMessage);
            }

            @Override
            public void onAppOpenAttribution(Map<String, String> conversionData) {
                Log.i(TAG, TAG + " [appsFlyerInit] [onAppOpenAttribution]");

                if (conversionData == null) {
                    Log.i(TAG, TAG + " [appsFlyerInit] [onAppOpenAttribution] conversionData is null");
                } else {
                    Log.i(TAG, TAG + " [appsFlyerInit] [onAppOpenAttribution] conversionData=" + conversionData.toString());
                    AdvertMgr.getInst().setPropStr("onAppOpenAttribution", StrUtil.mapStrToJson(conversionData).toString());

                    // Only the presence of the "re-engagement" key matters, not its value; map
                    // keys are unique, so af_re_engage is logged at most once per callback.
                    for (Map.Entry<String, String> entry : conversionData.entrySet()) {
                        if ("re-engagement".equals(entry.getKey())) {
                            Log.i(TAG, TAG + " [appsFlyerInit] [onAppOpenAttribution] contain re-engagement");
                            AppsFlyerLib.getInstance().logEvent(context, "af_re_engage", null);
                        }
                    }
                }
            }

            @Override
            public void onAttributionFailure(String errorMessage) {
                Log.i(TAG, TAG + " [appsFlyerInit] [onAttributionFailure], errorMessage = " + errorMessage);
            }
        };

        // Must run before the DEBUG_MODE and APPSFLYER_DEV_KEY reads below, which use the
        // properties it loads.
        AdvertMgr.getInst().readConfig(context, "appsflyer_data");

        String isDebug = AdvertMgr.getInst().getPropStr("DEBUG_MODE");
        Log.d(TAG, "isDebug=" + isDebug);
        // Only the exact string "1" enables debug logging; any other value, or null, keeps the
        // library default.
        if ("1".equals(isDebug)) {
            Log.d(TAG, "set debug mode");
            AppsFlyerLib.getInstance().setLogLevel(AFLogger.LogLevel.VERBOSE);
            AppsFlyerLib.getInstance().setDebugLog(true);
        }

        // 判断是否要等待GAID，防止不必要的耗时操作
        if (isGaidMust(context)) {
            // With this set, AppsFlyer holds back its launch reporting until a customer user ID
            // arrives through setCustomerIdAndLogSession in either the GAID callback or the
            // delayed fallback.
            AppsFlyerLib.getInstance().waitForCustomerUserId(true);

            // 获取Gaid，异步的，需要延迟init，等待Gaid返回
            GaidUtils.getCachedGaid(new GaidUtils.Callback() {
                @Override
                public void done(String gaid) {
                    Log.d(TAG, "setCustomerIdAndTrack, gaid=" + gaid);
                    AppsFlyerLib.getInstance().setCustomerIdAndLogSession(gaid, context);
                    // Set after the ID is handed over, so the fallback that runs later sees true
                    // and skips the Android ID.
                    gaidReady = true;
                }
            });

            // 如果3秒后，gaid还是没有准备好，用android id替代
            new Handler().postDelayed(new Runnable() {
                // Posted through a Handler built without a Looper argument, so it runs on the
                // thread that called appsFlyerInit, which therefore needs a Looper, as the main
                // thread has.
                public void run() {
                    if (!gaidReady) {
                        String androidid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                        Log.d(TAG, "gaid not ready, deviceId=" + androidid);
                        AppsFlyerLib.getInstance().setCustomerIdAndLogSession(androidid, context);
                    }
                }
            }, 3000);
        } else {
            // When the config does not ask for the GAID path, the Android ID is set at once and
            // nothing is held back before start.
            String androidid = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            AppsFlyerLib.getInstance().setCustomerUserId(androidid);
        }

        //
        // AppsFlyer init and start
        ///
        String devKey = AdvertMgr.getInst().getPropStr("APPSFLYER_DEV_KEY");
        // Uses the APPSFLYER_DEV_KEY property, not the devKey passed to init; init must come
        // before start, which begins the session.
        AppsFlyerLib.getInstance().init(devKey, conversionListener, context);
        AppsFlyerLib.getInstance().start(context);
    }

    /**
     * Same entry point under a different capitalisation; it only delegates.
     */
    public static void appsflyerInit(Application application) {
        appsFlyerInit(application);
    }

    /**
     * Dispatches by name and value: "stopTracking" stops the SDK whatever the value, an empty
     * value logs the event with no parameters, a JSON value becomes a parameter map, and a
     * non-JSON value is dropped with an error. For example, "setPartnerData" with
     * {"partnerId":"p1","k":"v"} calls setPartnerData("p1", {k=v}).
     */
    public static void handleCustomEvent(String eventName, String eventValue) {
        Log.i(TAG, "SdkAppsflyer [handleCustomEvent]");

        if (TextUtils.isEmpty(eventName)) {
            Log.e(TAG, "eventName is null");
            return;
        }

        if (ctx == null) {
            Log.e(TAG, "ctx is null");
            return;
        }

        if ("stopTracking".equals(eventName)) {
            Log.i(TAG, "stopTracking");
            AppsFlyerLib.getInstance().stop(true, ctx);
        } else if (TextUtils.isEmpty(eventValue)) {
            AppsFlyerLib.getInstance().logEvent(ctx.getApplicationContext(), eventName, null);
        } else if (JsonUtils.isJson(eventValue)) {
            try {
                JSONObject valueData = new JSONObject(eventValue);
                if ("setPartnerData".equals(eventName)) {
                    String partnerId = valueData.optString("partnerId");
                    // optString gives "" when partnerId is absent; the key is removed so the
                    // partner ID is not repeated inside the partner data map.
                    valueData.remove("partnerId");

                    AppsFlyerLib.getInstance().setPartnerData(partnerId, JsonUtils.jsonToMap(valueData));
                } else {
                    AppsFlyerLib.getInstance().logEvent(ctx.getApplicationContext(), eventName, JsonUtils.jsonToMap(valueData));
                }
            } catch (JSONException e) {
                // JSON that passes isJson but fails to parse here is only printed; no event is
                // logged.
                e.printStackTrace();
            }
        } else {
            Log.e(TAG, "eventValue is not json");
        }
    }

    public static void handleDeepLink() {
        Log.i(TAG, "sendDeepLinkData is deprecated");
    }

    /**
     * Needs no stored context, so unlike the event handlers it works before init.
     */
    public static void handleCustomerUserId(String userId) {
        if (TextUtils.isEmpty(userId)) {
            Log.e(TAG, "userId is null");
            return;
        }
        AppsFlyerLib.getInstance().setCustomerUserId(userId);
    }

    /**
     * The level is sent as the string it arrives in, under af_level in an af_level_achieved event.
     */
    public static void handleLevel(String level) {
        if (TextUtils.isEmpty(level)) {
            Log.e(TAG, "level is null");
            return;
        }

        if (ctx == null) {
            Log.e(TAG, "ctx is null");
            return;
        }

        Log.d(TAG, "level = " + level);

        Map<String, Object> eventValues = new HashMap<String, Object>();
        eventValues.put("af_level", level);
        AppsFlyerLib.getInstance().logEvent(ctx, "af_level_achieved", eventValues);
    }

    public static void handleLogin(String value) {
        if (ctx == null) {
            Log.e(TAG, "ctx is null");
            return;
        }

        AppsFlyerLib.getInstance().logEvent(ctx, "af_login", null);
    }

    public static void handleRegister(String method) {
        if (ctx == null) {
            Log.e(TAG, "ctx is null");
            return;
        }

        Log.d(TAG, "method = " + method);

        // An empty method still sends a map, just with no af_registration_method entry.
        Map<String, Object> eventValues = new HashMap<String, Object>();
        if (!TextUtils.isEmpty(method)) {
            eventValues.put("af_registration_method", method);
        }
        AppsFlyerLib.getInstance().logEvent(ctx, "af_complete_registration", eventValues);
    }

    public static void handlePurchase(String money) {
        if (TextUtils.isEmpty(money)) {
            Log.e(TAG, "money is null");
            return;
        }

        if (ctx == null) {
            Log.e(TAG, "ctx is null");
            return;
        }

        Map<String, Object> eventValues = new HashMap<String, Object>();
        // The amount is passed through as a string with no numeric check; the currency is whatever
        // init set through setCurrencyCode.
        eventValues.put("af_revenue", money);
        AppsFlyerLib.getInstance().logEvent(ctx, "af_purchase", eventValues);
    }

    /**
     * Fields are assigned before any check, so even when the dev key is empty the context is
     * stored and the event handlers can run.
     */
    public static void init(Context ctx, String devKey, String currencyCode) {
        Log.i(TAG, "appsflyer init!");
        SdkAppsflyer.devKey = devKey;
        SdkAppsflyer.ctx = ctx;
        SdkAppsflyer.currencyCode = currencyCode;

        if (TextUtils.isEmpty(SdkAppsflyer.devKey)) {
            Log.e(TAG, "devKey is null");
            return;
        }

        if (SdkAppsflyer.ctx == null) {
            Log.e(TAG, "ctx is null");
            return;
        }

        // The AppsFlyer UID and the "AppUserId" property are published to AdvertMgr as
        // APPSFLYER_UID and APPSFLYER_APP_USER_ID.
        String afUid = AppsFlyerLib.getInstance().getAppsFlyerUID(ctx);
        String afAppUserId = AppsFlyerProperties.getInstance().getString("AppUserId");
        Log.d(TAG, "afUid = " + afUid + ", afAppUserId = " + afAppUserId);

        AdvertMgr.getInst().setPropStr("APPSFLYER_UID", afUid);
        AdvertMgr.getInst().setPropStr("APPSFLYER_APP_USER_ID", afAppUserId);

        // This stops the library collecting IMEI and Android ID itself; appsFlyerInit may still
        // send the Android ID as the customer user ID.
        AppsFlyerLib.getInstance().setCollectIMEI(false);
        AppsFlyerLib.getInstance().setCollectAndroidID(false);

        // An empty or null currency code leaves the library default in place.
        if (!TextUtils.isEmpty(SdkAppsflyer.currencyCode)) {
            AppsFlyerLib.getInstance().setCurrencyCode(SdkAppsflyer.currencyCode);
        }
    }

    /**
     * Returns true only when the asset config (ntunisdk_config, or ntunisdk.cfg when that is
     * missing) parses as JSON with NO_ANDROIDID equal to 1. A missing key (optInt gives 0), an
     * empty file, no config asset or a parse error all give false, which selects the Android ID
     * path.
     */
    private static boolean isGaidMust(Context context) {
        android.content.res.AssetManager am = context.getAssets();        // 这里获得Assets对象
        java.io.InputStream in = null;
        try {
            try {
                try {
                    in = am.open("ntunisdk_config", android.content.res.AssetManager.ACCESS_BUFFER);        // 以于调用open函数读入相对于Assets目录为相对路径的文件名来获得输入流
                } catch (java.io.FileNotFoundException e) {
                    // A missing primary config is no error: ntunisdk.cfg is read instead.
                }
                // A missing primary file leaves in null; any other IOException from either open
                // reaches the outer catch and gives false.
                if (in == null) {
                    in = am.open("ntunisdk.cfg", android.content.res.AssetManager.ACCESS_BUFFER);        // 以于调用open函数读入相对于Assets目录为相对路径的文件名来获得输入流
                }

                if (in == null) {
                    return false;
                }

                // available() is taken as the full file length for an asset opened with
                // ACCESS_BUFFER; an empty file gives 0 and returns false.
                int size = in.available();
                if (size <= 0) {
                    return false;
                }

                byte[] buffer = new byte[size];
                in.read(buffer);
                String sContent = new String(buffer, "UTF-8");
                Log.d(TAG, sContent);

                JSONTokener jsonTokener = new JSONTokener(sContent);
                try {
                    JSONObject jsonObj = (JSONObject) jsonTokener.nextValue();
                    // optInt also converts numeric strings, so {"NO_ANDROIDID":"1"} gives true
                    // just as {"NO_ANDROIDID":1} does.
                    return jsonObj.optInt("NO_ANDROIDID") == 1;
                } catch (JSONException e) {
                    Log.i(TAG, "ntunisdk_config/ntunisdk.cfg config parse to json error");
                    return false;
                }
            } catch (java.io.IOException e) {
                Log.i(TAG, "ntunisdk_config/ntunisdk.cfg config not found");
                return false;
            }
        } finally {
            // Runs on every return path, including the early returns inside the try, and closes
            // whichever asset stream was opened.
            if (in != null) {
                try {
                    in.close();
                } catch (java.io.IOException e) {
                }
            }
        }
    }

    public static void onResume() {
        if (ctx != null) {
        }
    }

    public static void onPause() {
        if (ctx != null) {
        }
    }

}
