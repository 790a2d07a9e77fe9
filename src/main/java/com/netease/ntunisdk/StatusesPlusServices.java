/*
 * Retrofit interface for posting one tweet. Each argument goes into the form body as a @Field, and
 * Retrofit leaves out any field whose argument is null, so callers pass only the options they
 * need.
 */
package com.netease.ntunisdk;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * POST statuses/update: posts a tweet as the signed-in user.
 */
interface StatusesPlusServices {
    @FormUrlEncoded
    @POST("/1.1/statuses/update.json")
    Call<ResponseBody> update(@Field("status") String status, @Field("in_reply_to_status_id") Long inReplyToStatusId,
            @Field("possibly_sensitive") Boolean possiblySensitive, @Field("lat") Double latitude,
            @Field("long") Double longitude, @Field("place_id") String placeId,
            @Field("display_coordinates") Boolean displayCoordinates, @Field("trim_user") Boolean trimUser,
            @Field("media_ids") String mediaIds);
}
