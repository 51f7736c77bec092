/*
 * Checks that ApiCallingHelper hands each kind of server answer to the matching
 * ApiCallingInterface callback, and that RetrofitClient sends multipart text fields as plain
 * parts. A loopback HttpServer on a free port serves four fixed paths. call() builds an absolute
 * URL to it, sends a GET or POST through ApiCallingHelper, and blocks in TestBackend.waitFor until
 * a callback has stored its result. The server is stopped after each test.
 */
package com.pelvara.livekeeping.api

import com.google.gson.JsonObject
import com.pelvara.livekeeping.TestBackend
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.junit.After
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetAddress
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class ApiCallingHelperTest {

    // Answers each path with a fixed HTTP status and body; absolute URLs bypass the base URL.
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        // Each path maps to a pair of (HTTP status, body): a success with data, a refusal with
        // status false, a 500 whose body alone would look successful, and a 200 whose body is not
        // JSON.
        mapOf(
            "/ok" to (200 to """{"status":true,"message":"Saved","data":{"amount":"12.50"}}"""),
            "/refused" to (200 to """{"status":false,"message":"Wrong password"}"""),
            "/broken" to (500 to """{"status":true}"""),
            "/text" to (200 to "oops")
        ).forEach { (path, answer) ->
            createContext(path) { exchange ->
                val bytes = answer.second.toByteArray()
                // The exact byte count is sent as the length, and closing the body through use
                // ends the exchange.
                exchange.sendResponseHeaders(answer.first, bytes.size.toLong())
                exchange.responseBody.use { it.write(bytes) }
            }
        }
        // Port 0 lets the system choose the port, and call() reads it back from server.address.
        start()
    }

    @After
    fun stop() = server.stop(0)

    /**
     * Returns ("success:<amount>", message) when onSuccess fires, or ("failure", errorMessage)
     * when onFailure fires.
     */
    private fun call(path: String, post: Boolean = false): Pair<String, String> {
        var result: Pair<String, String>? = null
        val callback = object : ApiCallingInterface {
            override fun onSuccess(response: String, message: String) {
                // onSuccess gets the raw response text, and parsing data.amount from it shows the
                // whole body arrived. For example, /ok gives "success:12.50" with "Saved".
                result = "success:" + JSONObject(response).getJSONObject("data").getString("amount") to message
            }

            override fun onFailure(errorMessage: String) {
                result = "failure" to errorMessage
            }
        }
        val url = "http://127.0.0.1:${server.address.port}$path"
        TestBackend.baseUrl
        if (post) ApiCallingHelper().callPostApi(null, url, JsonObject(), callback)
        else ApiCallingHelper().callGetApi(null, url, callback)
        // The answer arrives asynchronously, so the test polls result instead of reading it right
        // after the call. Once the wait ends, result!! is non-null.
        TestBackend.waitFor("answer to $path") { result != null }
        return result!!
    }

    @Test
    fun handsOnSuccessAndEachKindOfFailure() {
        assertEquals("success:12.50" to "Saved", call("/ok", post = true))
        assertEquals("failure" to "Wrong password", call("/refused"))
        // /broken has status true but HTTP 500, and /text is not JSON. Both must end in onFailure,
        // and only the kind is compared.
        assertEquals("failure", call("/broken").first)
        assertEquals("failure", call("/text").first)
    }

    @Test
    fun multipartTextFieldsGoAsPlainText() {
        val logo = MultipartBody.Part.createFormData("file", "logo.png", RequestBody.create(MediaType.parse("image/png"), "PNG"))
        val fields = hashMapOf("companyId" to RequestBody.create(MediaType.parse("text/plain"), "101"))
        // The multipart request is only built, never executed. Its body is written into an
        // in-memory Buffer so the encoded form can be searched.
        val body = Buffer().also { RetrofitClient.getClient().multipart("upload", fields, logo).request().body()!!.writeTo(it) }.readUtf8()
        // The field's value is the part's whole content, not a JSON string in quotes.
        assertTrue(body, body.contains("name=\"companyId\"") && body.contains("\r\n\r\n101\r\n"))
    }
}
