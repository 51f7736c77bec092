package com.pelvara.livekeeping.api

import com.google.gson.JsonObject
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Headers
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.PartMap
import retrofit2.http.Url

/**
 * URLs are passed per call and resolved against the client's base URL; bodies come back untyped as
 * Any.
 */
interface RetrofitInterface {

    //region general apis

    @Headers("Content-Type: application/json")
    @GET
    fun get(@Url url:String): Call<Any>

    /**
     * Without a header, the map is still sent as JSON by the Gson converter.
     */
    @POST
    fun post(@Url url:String, @Body map: HashMap<String, String>): Call<Any>

    @Headers("Content-Type: application/json")
    @POST
    fun post(@Url url:String, @Body jsonObject: JsonObject): Call<Any>

    /**
     * Text fields go in the part map as request bodies, which are sent as they are rather than
     * through the JSON converter, plus one file part.
     */
    @Multipart
    @POST
    fun multipart(
        @Url url:String,
        @PartMap map: HashMap<String, RequestBody>,
        @Part imageModel: MultipartBody.Part
    ) : Call<Any>

    //endregion
    @Multipart
    @POST
    fun multipart(
        @Url url: String,
        @Part list: List<MultipartBody.Part>
    ): Call<Any>
}
