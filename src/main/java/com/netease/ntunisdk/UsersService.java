package com.netease.ntunisdk;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * GET users/lookup: the users named by screen names or comma-separated ids.
 */
interface UsersService {
    @GET("/1.1/users/lookup.json")
    Call<ResponseBody> lookup(@Query("screen_name") String screenName, @Query("user_id") String userId,
            @Query("include_entities") Boolean includeEntities, @Query("tweet_mode") Boolean tweetMode);
}
