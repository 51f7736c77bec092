/*
 * Keeps its own cached Retrofit instance, separate from RetrofitClient, with the same timeouts and
 * lenient Gson converter. It differs only in its fixed base URL. Every getClient call returns a
 * fresh RetrofitInterface proxy from that one instance.
 */
package com.pelvara.livekeeping.api

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitClientRatingReview {

    private var retrofit: Retrofit? = null
    var gson = Gson()

    fun getClient(): RetrofitInterface{
        if (retrofit == null){

            val interceptor = HttpLoggingInterceptor()
            interceptor.level = HttpLoggingInterceptor.Level.BODY

            val httpClient = OkHttpClient.Builder()
                .writeTimeout(60, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .connectTimeout(60, TimeUnit.SECONDS)

            val mGson = GsonBuilder().setLenient().create()

            // Relative @Url values passed to RetrofitInterface resolve against this base, which
            // Retrofit requires to end in a slash.
            retrofit = Retrofit.Builder()
                .baseUrl("https://review-portal.example/services/apexrest/api/")
                .addConverterFactory(GsonConverterFactory.create(mGson))
                .client(httpClient.build())
                .build()
        }

        return  retrofit!!.create(RetrofitInterface::class.java)
    }
}
