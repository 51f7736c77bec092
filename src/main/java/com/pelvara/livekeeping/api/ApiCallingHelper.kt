package com.pelvara.livekeeping.api

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.pelvara.livekeeping.helpers.LogHelper
import org.json.JSONException
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Sends one request and answers on the main thread. A 2xx reply whose body has "status" true goes
 * to onSuccess with the whole body as JSON text and its "message"; any other reply goes to
 * onFailure with that message (or the HTTP reason), and a network or parse error with its message.
 * With showLoader the shared LoadingHelper dialog covers the request and is dismissed before the
 * callback runs. JSONException thrown by onSuccess is caught and logged.
 */
class ApiCallingHelper {

    fun callGetApi(context: Context?, url: String, apiCallingInterface: ApiCallingInterface, showLoader: Boolean = true) {
        send(context, RetrofitClient.getClient().get(url), apiCallingInterface, showLoader)
    }

    fun callPostApi(context: Context?, url: String, jsonObject: JsonObject?, apiCallingInterface: ApiCallingInterface, showLoader: Boolean = true) {
        send(context, RetrofitClient.getClient().post(url, jsonObject!!), apiCallingInterface, showLoader)
    }

    /** Same as callPostApi, sent to the rating and review service. */
    fun callPostApiRating(context: Context?, url: String, jsonObject: JsonObject, apiCallingInterface: ApiCallingInterface, showLoader: Boolean = true) {
        send(context, RetrofitClientRatingReview.getClient().post(url, jsonObject), apiCallingInterface, showLoader)
    }

    private fun send(context: Context?, call: Call<Any>, apiCallingInterface: ApiCallingInterface, showLoader: Boolean) {
        val loader = showLoader && context != null
        if (loader) LoadingHelper.getInstance().show(context!!)
        call.enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                val body = response.body()
                onMainThread(loader) {
                    if (!response.isSuccessful || body == null) {
                        apiCallingInterface.onFailure(response.message())
                        return@onMainThread
                    }
                    val text = Gson().toJson(body)
                    val json = try {
                        JSONObject(text)
                    } catch (e: JSONException) {
                        apiCallingInterface.onFailure(e.message ?: "")
                        return@onMainThread
                    }
                    val message = json.optString("message")
                    if (json.optBoolean("status")) {
                        try {
                            apiCallingInterface.onSuccess(text, message)
                        } catch (e: JSONException) {
                            LogHelper.e(e.message)
                        }
                    } else {
                        apiCallingInterface.onFailure(message)
                    }
                }
            }

            override fun onFailure(call: Call<Any>, t: Throwable) {
                onMainThread(loader) { apiCallingInterface.onFailure(t.message ?: "") }
            }
        })
    }

    private fun onMainThread(loader: Boolean, block: () -> Unit) {
        Handler(Looper.getMainLooper()).post {
            if (loader) LoadingHelper.getInstance().dismiss()
            block()
        }
    }
}
