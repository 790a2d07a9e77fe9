package com.netease.ntunisdk.base.utils;

import org.json.JSONObject;

import java.util.Map;

public class StrUtil {
    /**
     * Each entry becomes a key of the JSON object, its value wrapped as JSONObject.wrap does.
     */
    public static JSONObject mapToJson(Map<String, Object> map) {
        return new JSONObject(map);
    }

    public static JSONObject mapStrToJson(Map<String, String> map) {
        return new JSONObject(map);
    }
}
