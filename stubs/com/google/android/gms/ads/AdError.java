// Stand-in for the Google Mobile Ads SDK 19.3 API (an ad service; no registry serves that
// version, Maven Central has 19.0.1 only); only the members that the AdMob adapters in
// com.netease.ntunisdk.adapter call.
package com.google.android.gms.ads;

public class AdError {
    private final int code;
    private final String message;

    public AdError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
