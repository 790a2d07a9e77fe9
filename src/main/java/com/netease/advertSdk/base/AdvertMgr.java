package com.netease.advertSdk.base;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The event trackers' shared properties, filled from the app's config assets and by the trackers.
 */
public class AdvertMgr {
    private static final String TAG = "AdvertMgr";
    private static final AdvertMgr inst = new AdvertMgr();
    private final Map<String, String> props = new HashMap<>();
    private Context context;

    public static AdvertMgr getInst() {
        return inst;
    }

    public String getPropStr(String key) {
        return props.get(key);
    }

    public void setPropStr(String key, String value) {
        props.put(key, value);
    }

    /**
     * The application context of the last readConfig.
     */
    public Context getContext() {
        return context;
    }

    /**
     * Reads the JSON object in the asset called name and sets each of its keys as a property. A
     * missing or malformed config leaves the properties as they were.
     */
    public void readConfig(Context ctx, String name) {
        context = ctx.getApplicationContext();
        try (InputStream in = ctx.getAssets().open(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            JSONObject config = new JSONObject(out.toString("UTF-8"));
            Iterator<String> keys = config.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                props.put(key, config.optString(key));
            }
        } catch (IOException | org.json.JSONException e) {
            Log.w(TAG, "config " + name + " not read: " + e);
        }
    }
}
