/*
 * Sends app events to the Facebook SDK through one AppEventsLogger that init creates and keeps in
 * a static field. Each handler maps an app action to a Facebook standard event name, and logEvent
 * sends any other event with a sum taken from a JSON field or from numeric text. DEBUG_MODE equal
 * to "1" in AdvertMgr turns on SDK debug output and app-event logging. The handle methods and
 * logEvent call the logger without a null check, so init must run first; onResume and onPause
 * check for it.
 */
package com.netease.advertSdk;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.facebook.appevents.AppEventsLogger;
import com.netease.advertSdk.base.AdvertMgr;
import com.netease.advertSdk.base.JsonUtils;

/**
 * Facebook SDK
 */
public class SdkFacebook {
  private static final String TAG = "AdvertFacebook";

  private static Context s_ctx;
  private static AppEventsLogger s_logger;

  public static void init(Context ctx) {
    Log.d(TAG, "init");
    s_ctx = ctx;

    String isDebug = AdvertMgr.getInst().getPropStr("DEBUG_MODE");
    Log.d(TAG, "isDebug="+isDebug);
    // Only the exact string "1" turns on debug output; other values leave the SDK defaults.
    if ("1".equals(isDebug)) {
      FacebookSdk.setIsDebugEnabled(true);
      FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
    }

    s_logger = AppEventsLogger.newLogger(ctx);
  }

  /**
   * Log激活事件
   */
  public static void handleActivate() {
    Log.d(TAG, "handleActivate");
    s_logger.logEvent("fb_mobile_activate_app", 0, null);
  }

  /**
   * Mutates and returns the same Bundle, so the value already read as the event sum is not also
   * sent as a parameter.
   */
  private static Bundle delValue2Sum(Bundle params) {
    if (params.containsKey("FB_VALUE2SUM")) {
      params.remove("FB_VALUE2SUM");
    }
    return params;
  }

  /**
   * Log注册事件
   */
  public static void handleRegistration(Bundle params) {
    Log.d(TAG, "handleRegistration");
    s_logger.logEvent("fb_mobile_complete_registration", 0, params);
  }

  /**
   * Log成就事件
   */
  public static void handleLevel(String level) {
    Log.d(TAG, "handleLevel:" + level);
    Bundle b = new Bundle();
    b.putString("fb_level", level);
    s_logger.logEvent("fb_mobile_level_achieved", 0, b);
  }

  /**
   * Log充值事件
   */
  public static void handlePurchase(Double sum, Bundle params) {
    Log.d(TAG, "handlePurchase");
    s_logger.logEvent("fb_mobile_purchase", sum, params);
  }

  /**
   * Log其他事件
   */
  public static void logEvent(String eventName, String eventData, Bundle params) {
    Log.d(TAG, "logEvent");
    Log.d(TAG, "eventName:" + eventName);
    Log.d(TAG, "eventValue:" + eventData);

    if (params != null) {
      Log.d(TAG, "bundle:" + params.toString());
    }

    // The JSON path runs only when no Bundle is given; {"FB_VALUE2SUM":"9.99","item":"x"} logs a
    // sum of 9.99 with params {item=x}, and without that key the sum is 0.0.
    if (params == null && JsonUtils.isJson(eventData)) {
      Bundle b = JsonUtils.jsonStringToBundle(eventData);
      Double sum = 0.0;
      if (b.containsKey("FB_VALUE2SUM")) {
        sum = Double.valueOf(b.getString("FB_VALUE2SUM"));
      }
      s_logger.logEvent(eventName, sum,  delValue2Sum(b));
    } else {
      // Here eventData is read as the sum itself, so "5" gives 5.0 while non-numeric text leaves
      // it at 0.
      double sum = 0;
      try {
        sum = Double.parseDouble(eventData);
      } catch (NumberFormatException e) {
      }
      s_logger.logEvent(eventName, sum, params);
    }
  }

  /**
   * Log在前台事件
   */
  public static void onResume() {
    Log.d(TAG, "onResume");
    // The null check makes lifecycle calls before init do nothing.
    if (s_logger != null) {
      s_logger.logEvent("fb_mobile_activate_app", 0, null);
    }
  }

  /**
   * Log在后台事件
   */
  public static void onPause() {
    Log.d(TAG, "onPause");
    if (s_logger != null) {
      s_logger.logEvent("fb_mobile_deactivate_app", 0, null);
    }
  }

}
