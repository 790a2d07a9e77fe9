package com.netease.ntunisdk;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * GET followers/ids: the ids of the users who follow the given user.
 */
interface FollowersService {
    @GET("/1.1/followers/ids.json")
    Call<ResponseBody> ids(@Query("user_id") Long userId, @Query("screen_name") String screenName,
            @Query("cursor") Integer cursor, @Query("stringify_ids") Boolean stringifyIds, @Query("count") Integer count);
}
