/*
 * Builds one Retrofit instance on first use and reuses it afterwards. The instance has 60-second
 * write, read and connect timeouts and a lenient Gson converter. Each getClient call still creates
 * a new RetrofitInterface proxy from it. The base URL comes from a system property when set, else
 * from a fixed default.
 */
package com.pelvara.livekeeping.api

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitClient {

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

            // Lenient parsing lets Gson accept loosely formed JSON, such as unquoted names,
            // instead of failing.
            val mGson = GsonBuilder().setLenient().create()

            retrofit = Retrofit.Builder()
                .baseUrl(System.getProperty("livekeeping.baseUrl", "https://portal.app.example/api/"))
                .addConverterFactory(GsonConverterFactory.create(mGson))
                .client(httpClient.build())
                .build()
        }

        return  retrofit!!.create(RetrofitInterface::class.java)
    }
}
