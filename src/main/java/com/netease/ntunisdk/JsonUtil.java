package com.netease.ntunisdk;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

class JsonUtil {
    /**
     * Copies every key of from into to, replacing what to held under the same key.
     */
    static void mergeJson(JSONObject from, JSONObject to) throws JSONException {
        Iterator<String> keys = from.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            to.put(key, from.get(key));
        }
    }
}
