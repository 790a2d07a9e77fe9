// Stand-in for Twitter Kit 3.1's Result (not served by any registry here); only the members that
// SdkTwitter and the other stand-ins call.
package com.twitter.sdk.android.core;

import retrofit2.Response;

public class Result<T> {
    public final T data;
    public final Response response;

    public Result(T data, Response response) {
        this.data = data;
        this.response = response;
    }
}
