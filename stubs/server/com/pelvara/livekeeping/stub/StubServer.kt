// Stand-in for the app's backend server (which can't be had here): a small HTTP server on the
// loopback interface answering the paths the app calls, `<apiVersion>/<Controller>/<action>`, in
// the envelope ApiCallingHelper reads, {"status": true|false, "message": "...", "data": {...}},
// computed from StubData. Point the app at it with -Dlivekeeping.baseUrl=<baseUrl>.
package com.pelvara.livekeeping.stub

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder

/** A request: its route ("User/logout"), method, and the fields of its body and query string. */
class Request(val route: String, val method: String, val body: JsonObject, val files: Map<String, ByteArray> = emptyMap()) {
    fun str(key: String) = body.s(key)
    fun int(key: String, default: Int) = str(key).trim().toDoubleOrNull()?.toInt() ?: default
}

/** An answer: HTTP status and the envelope. */
class Reply(val httpStatus: Int, val body: JsonObject)

typealias Handler = (StubData, Request) -> Reply

fun ok(data: JsonElement = JsonObject(), message: String = "Success") = Reply(200, JsonObject().apply {
    addProperty("status", true)
    addProperty("message", message)
    add("data", data)
})

/** A refusal the app shows to the user: HTTP 200 with status false and the message. */
fun fail(message: String, httpStatus: Int = 200) = Reply(httpStatus, JsonObject().apply {
    addProperty("status", false)
    addProperty("message", message)
    add("data", JsonObject())
})

class StubServer private constructor(val data: StubData, port: Int, private val verbose: Boolean) {

    /** Route table: "Controller" or "Controller/action" to its handler. Areas add theirs here. */
    val routes = HashMap<String, Handler>()

    private val server: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    val port: Int get() = server.address.port
    val baseUrl: String get() = "http://127.0.0.1:$port/api/"

    init {
        AccountHandlers.register(routes)
        ReportHandlers.register(routes)
        DashboardHandlers.register(routes)
        ConfigurationHandlers.register(routes)
        VoucherEntryHandlers.register(routes)
        UserHandlers.register(routes)
        CreatedVoucherHandlers.register(routes)
        MasterHandlers.register(routes)
        server.createContext("/") { exchange -> handle(exchange) }
        server.start()
        data.baseUrl = baseUrl
    }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val file = synchronized(data) { data.files[route(exchange.requestURI.rawPath)] }
        if (exchange.requestMethod == "GET" && file != null) {
            exchange.sendResponseHeaders(200, file.size.toLong())
            exchange.responseBody.use { it.write(file) }
            return
        }
        val reply = try {
            val route = route(exchange.requestURI.rawPath)
            val handler = routes[route]
            if (handler == null) fail("No such path: " + exchange.requestURI.path, 404)
            else {
                val request = Request(route, exchange.requestMethod, JsonObject(), HashMap())
                readBody(exchange, request)
                exchange.requestURI.rawQuery?.let { addForm(it, request.body) }
                synchronized(data) { handler(data, request) }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            fail("Server error: " + e.message, 500)
        }
        if (verbose) println(exchange.requestMethod + " " + exchange.requestURI + " -> " + reply.httpStatus + " " + reply.body.s("message"))
        val bytes = reply.body.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(reply.httpStatus, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    /**
     * "/api/v3/User/logout", "/v3/User/logout", "/api/User/logout" and "/User/logout" all give
     * "User/logout": the app sends the version from the signed-in user, "" before sign-in.
     */
    private fun route(rawPath: String): String {
        var parts = rawPath.split("/").filter { it.isNotEmpty() }.map { URLDecoder.decode(it, "UTF-8") }
        if (parts.firstOrNull() == "api") parts = parts.drop(1)
        if (parts.firstOrNull()?.matches(Regex("v\\d+")) == true) parts = parts.drop(1)
        return parts.joinToString("/")
    }

    private fun readBody(exchange: HttpExchange, request: Request) {
        val bytes = exchange.requestBody.readBytes()
        if (bytes.isEmpty()) return
        val type = exchange.requestHeaders.getFirst("Content-Type") ?: ""
        when {
            type.startsWith("multipart/") -> readMultipart(bytes, type.substringAfter("boundary=").trim('"', ' '), request)
            type.startsWith("application/x-www-form-urlencoded") -> addForm(String(bytes, Charsets.UTF_8), request.body)
            else -> {
                val e = JsonParser.parseString(String(bytes, Charsets.UTF_8))
                if (e.isJsonObject) e.asJsonObject.entrySet().forEach { request.body.add(it.key, it.value) }
            }
        }
    }

    private fun addForm(text: String, body: JsonObject) {
        for (pair in text.split("&").filter { it.isNotEmpty() }) {
            val key = URLDecoder.decode(pair.substringBefore("="), "UTF-8")
            if (!body.has(key)) body.addProperty(key, URLDecoder.decode(pair.substringAfter("=", ""), "UTF-8"))
        }
    }

    /** Text parts become body fields, file parts go to files by their part name. */
    private fun readMultipart(bytes: ByteArray, boundary: String, request: Request) {
        val text = String(bytes, Charsets.ISO_8859_1)
        for (part in text.split("--$boundary")) {
            val headerEnd = part.indexOf("\r\n\r\n")
            if (headerEnd < 0) continue
            val headers = part.substring(0, headerEnd)
            val content = part.substring(headerEnd + 4).removeSuffix("\r\n")
            val name = Regex("name=\"([^\"]*)\"").find(headers)?.groupValues?.get(1) ?: continue
            if (headers.contains("filename=")) (request.files as HashMap)[name] = content.toByteArray(Charsets.ISO_8859_1)
            else request.body.addProperty(name, String(content.toByteArray(Charsets.ISO_8859_1), Charsets.UTF_8))
        }
    }

    companion object {
        /** Starts on a free loopback port (or the one given) with a fresh copy of the data file. */
        fun start(port: Int = 0, dataFile: File = StubData.defaultFile(), verbose: Boolean = false) =
            StubServer(StubData.load(dataFile), port, verbose)

        /** Runs alone: `StubServer [port] [data file]`, port 8089 by default. */
        @JvmStatic
        fun main(args: Array<String>) {
            val port = args.getOrNull(0)?.toIntOrNull() ?: 8089
            val file = args.getOrNull(1)?.let { File(it) } ?: StubData.defaultFile()
            val server = start(port, file, true)
            println("Stand-in backend on " + server.baseUrl + " with " + file.path)
            println("Start the app with -Dlivekeeping.baseUrl=" + server.baseUrl)
        }
    }
}
