// Stand-in for Twitter Kit 3.1's OAuth1aHeaders (not served by any registry here); only the members
// that SdkTwitter and the other stand-ins call. Signs as OAuth 1.0a (RFC 5849) with HMAC-SHA1.
package com.twitter.sdk.android.core.internal.oauth;

import android.util.Base64;

import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterAuthToken;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class OAuth1aHeaders {
    public static final String HEADER_AUTH_SERVICE_PROVIDER = "X-Auth-Service-Provider";
    public static final String HEADER_AUTH_CREDENTIALS = "X-Verify-Credentials-Authorization";

    private static final SecureRandom RANDOM = new SecureRandom();

    /** The headers a server needs to verify the user at url on its own (OAuth echo). */
    public Map<String, String> getOAuthEchoHeaders(TwitterAuthConfig authConfig, TwitterAuthToken authToken,
            String callback, String method, String url, Map<String, String> postParams) {
        Map<String, String> headers = new HashMap<String, String>();
        headers.put(HEADER_AUTH_CREDENTIALS,
                getAuthorizationHeader(authConfig, authToken, callback, method, url, postParams));
        headers.put(HEADER_AUTH_SERVICE_PROVIDER, url);
        return headers;
    }

    /** The Authorization header of a request to url; postParams holds its query and form parameters. */
    public String getAuthorizationHeader(TwitterAuthConfig authConfig, TwitterAuthToken authToken,
            String callback, String method, String url, Map<String, String> postParams) {
        TreeMap<String, String> oauth = new TreeMap<String, String>();
        if (callback != null) {
            oauth.put("oauth_callback", callback);
        }
        oauth.put("oauth_consumer_key", authConfig.getConsumerKey());
        oauth.put("oauth_nonce", Long.toHexString(RANDOM.nextLong()) + Long.toHexString(System.nanoTime()));
        oauth.put("oauth_signature_method", "HMAC-SHA1");
        oauth.put("oauth_timestamp", Long.toString(System.currentTimeMillis() / 1000));
        if (authToken != null) {
            oauth.put("oauth_token", authToken.token);
        }
        oauth.put("oauth_version", "1.0");

        TreeMap<String, String> all = new TreeMap<String, String>();
        for (Map.Entry<String, String> e : oauth.entrySet()) {
            all.put(encode(e.getKey()), encode(e.getValue()));
        }
        if (postParams != null) {
            for (Map.Entry<String, String> e : postParams.entrySet()) {
                all.put(encode(e.getKey()), encode(e.getValue()));
            }
        }
        StringBuilder params = new StringBuilder();
        for (Map.Entry<String, String> e : all.entrySet()) {
            params.append(params.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(e.getValue());
        }
        // The url goes into the signature base string exactly as given, query included, so a query
        // belongs in postParams and not in url; Twitter Kit's own class instead moves the url's
        // query into the sorted parameters and signs just the scheme, host and path.
        String base = method.toUpperCase() + '&' + encode(url) + '&' + encode(params.toString());
        String key = encode(authConfig.getConsumerSecret()) + '&' + (authToken == null ? "" : encode(authToken.secret));
        oauth.put("oauth_signature", sign(key, base));

        StringBuilder header = new StringBuilder("OAuth ");
        for (Map.Entry<String, String> e : oauth.entrySet()) {
            header.append(header.length() == 6 ? "" : ", ").append(encode(e.getKey())).append("=\"")
                    .append(encode(e.getValue())).append('"');
        }
        return header.toString();
    }

    private static String sign(String key, String base) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA1"));
            return Base64.encodeToString(mac.doFinal(base.getBytes("UTF-8")), Base64.NO_WRAP);
        } catch (GeneralSecurityException | UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String encode(String value) {
        if (value == null) {
            return "";
        }
        try {
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
