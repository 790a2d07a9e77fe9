// Stand-in for Twitter Kit 3.1's TwitterApiClient (not served by any registry here); only the
// members that UniTwitterApiClient and the other stand-ins call. Services are Retrofit 2 services on
// OkHttp, each request signed with the session's OAuth 1.0a header. The REST host is
// https://api.twitter.com unless the system property "twitter.api.url" names another.
package com.twitter.sdk.android.core;

import com.twitter.sdk.android.core.internal.oauth.OAuth1aHeaders;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import retrofit2.Retrofit;

public class TwitterApiClient {
    public static final String BASE_URL_PROPERTY = "twitter.api.url";

    private final Retrofit retrofit;

    public TwitterApiClient(final TwitterSession session) {
        final TwitterAuthConfig authConfig = TwitterCore.getInstance().getAuthConfig();
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(new Interceptor() {
            @Override
            public okhttp3.Response intercept(Chain chain) throws IOException {
                Request request = chain.request();
                HttpUrl url = request.url();
                Map<String, String> params = new HashMap<String, String>();
                for (int i = 0; i < url.querySize(); i++) {
                    params.put(url.queryParameterName(i), url.queryParameterValue(i));
                }
                if (request.body() instanceof FormBody) {
                    FormBody body = (FormBody) request.body();
                    for (int i = 0; i < body.size(); i++) {
                        params.put(body.name(i), body.value(i));
                    }
                }
                String header = new OAuth1aHeaders().getAuthorizationHeader(authConfig, session.getAuthToken(), null,
                        request.method(), url.newBuilder().query(null).build().toString(), params);
                return chain.proceed(request.newBuilder().header("Authorization", header).build());
            }
        }).build();
        retrofit = new Retrofit.Builder().baseUrl(apiUrl("/")).client(client).build();
    }

    static String apiUrl(String path) {
        String base = System.getProperty(BASE_URL_PROPERTY, "https://api.twitter.com");
        return (base.endsWith("/") ? base.substring(0, base.length() - 1) : base) + path;
    }

    protected <T> T getService(Class<T> cls) {
        return retrofit.create(cls);
    }
}
