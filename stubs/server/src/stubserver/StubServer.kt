// Stand-in for the app's own backend, which can't be had: its HTTP API (api_url), the VK API's
// wall.getComments and its socket.io chat server. A small in-memory server for runs and tests under
// Robolectric, seeded from stubs/server/seed.json; it is no part of the app.
package stubserver

import com.corundumstudio.socketio.Configuration
import com.corundumstudio.socketio.SocketIOServer
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.util.concurrent.Executors
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream
import org.json.JSONObject

/**
 * HTTP on 127.0.0.1:8181 (POST `api/<method>`, GET `photos/<name>`, `vk/method/<name>`) and
 * socket.io on 127.0.0.1:7071 (a client joins a room by emitting `room` with its name).
 */
object StubServer {
    const val HOST = "127.0.0.1"
    const val HTTP_PORT = 8181
    const val SOCKET_PORT = 7071

    private var backend: Backend? = null

    /** Starts both servers once per class loader; later calls do nothing. */
    @JvmStatic
    @Synchronized
    fun start() {
        if (backend != null) return
        val seedFile = File(System.getProperty("stubserver.seed") ?: "stubs/server/seed.json")

        val config = Configuration()
        config.hostname = HOST
        config.port = SOCKET_PORT
        config.socketConfig.isReuseAddress = true // binds again at once after an earlier run
        val io = SocketIOServer(config)
        io.addEventListener("room", String::class.java) { client, room, _ -> client.joinRoom(room) }
        io.start()

        val api = Backend(JSONObject(seedFile.readText()), "http://$HOST:$HTTP_PORT/") { room, data ->
            io.getRoomOperations(room).sendEvent("message", data)
        }
        val http = HttpServer.create(InetSocketAddress(HOST, HTTP_PORT), 0)
        http.createContext("/") { exchange -> handle(api, exchange) }
        http.executor = Executors.newCachedThreadPool { r -> Thread(r, "stub-server-http").apply { isDaemon = true } }
        http.start()
        backend = api
        println("[stub server] http://$HOST:$HTTP_PORT/api/ and socket.io on $HOST:$SOCKET_PORT, seed $seedFile")
    }

    /** The last code sendVerifyCall "phoned" to [phone] (digits only, as the app sends it). */
    @JvmStatic
    fun lastCode(phone: String): String? = backend?.lastCode(phone)

    @JvmStatic
    fun main(args: Array<String>) {
        start()
        Thread.currentThread().join()
    }

    private fun handle(api: Backend, exchange: HttpExchange) {
        try {
            val path = exchange.requestURI.path
            when {
                path.startsWith("/photos/") -> {
                    val image = api.photo(path.removePrefix("/photos/"))
                    if (image == null) reply(exchange, 404, "text/plain", "not found".toByteArray())
                    else reply(exchange, 200, if (path.endsWith(".png")) "image/png" else "image/jpeg", image)
                }
                path.startsWith("/api/") || path.startsWith("/vk/method/") -> {
                    val params = HashMap<String, String>()
                    val files = ArrayList<Pair<String, ByteArray>>()
                    readParams(exchange, params, files)
                    // file0, file1, ... in the order of their numbers
                    val photos = files.sortedBy { it.first.filter(Char::isDigit).toIntOrNull() ?: 0 }.map { it.second }
                    val json = synchronized(api) {
                        if (path.startsWith("/api/")) api.call(path.removePrefix("/api/"), params, photos)
                        else api.vk(path.removePrefix("/vk/method/"), params)
                    }
                    // For vk/method/ calls this differs from the VK API, which answers an unknown
                    // method with HTTP 200 and an error object holding error_code and error_msg.
                    if (json == null) reply(exchange, 404, "application/json; charset=utf-8", "{\"error\":\"unknown method\"}".toByteArray())
                    else reply(exchange, 200, "application/json; charset=utf-8", json.toString().toByteArray())
                }
                else -> reply(exchange, 404, "text/plain", "not found".toByteArray())
            }
        } catch (e: Exception) {
            e.printStackTrace()
            reply(exchange, 500, "text/plain", e.toString().toByteArray())
        }
    }

    private fun reply(exchange: HttpExchange, code: Int, type: String, body: ByteArray) {
        exchange.responseHeaders.set("Content-Type", type)
        exchange.sendResponseHeaders(code, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    /** Query string, then a form-urlencoded or multipart body; parts with a filename go to [files]. */
    private fun readParams(exchange: HttpExchange, params: MutableMap<String, String>, files: MutableList<Pair<String, ByteArray>>) {
        exchange.requestURI.rawQuery?.let { parseForm(it, params) }
        val body = exchange.requestBody.readBytes()
        val type = exchange.requestHeaders.getFirst("Content-Type").orEmpty()
        if (type.startsWith("multipart/form-data")) {
            val boundary = type.substringAfter("boundary=").substringBefore(";").trim('"', ' ')
            parseMultipart(body, boundary, params, files)
        } else if (body.isNotEmpty()) {
            parseForm(String(body, Charsets.UTF_8), params)
        }
    }

    private fun parseForm(text: String, params: MutableMap<String, String>) {
        for (pair in text.split('&')) {
            if (pair.isEmpty()) continue
            params[URLDecoder.decode(pair.substringBefore('='), "UTF-8")] = URLDecoder.decode(pair.substringAfter('=', ""), "UTF-8")
        }
    }

    private fun parseMultipart(body: ByteArray, boundary: String, params: MutableMap<String, String>, files: MutableList<Pair<String, ByteArray>>) {
        val delimiter = "--$boundary".toByteArray()
        var pos = indexOf(body, delimiter, 0)
        while (pos >= 0) {
            val start = pos + delimiter.size
            if (start + 1 < body.size && body[start] == '-'.code.toByte() && body[start + 1] == '-'.code.toByte()) break
            val next = indexOf(body, delimiter, start)
            if (next < 0) break
            val part = body.copyOfRange(start + 2, next - 2) // without the CRLFs around the part
            val headerEnd = indexOf(part, "\r\n\r\n".toByteArray(), 0)
            if (headerEnd >= 0) {
                val headers = String(part, 0, headerEnd, Charsets.UTF_8)
                val content = part.copyOfRange(headerEnd + 4, part.size)
                val name = Regex("\\bname=\"([^\"]*)\"").find(headers)?.groupValues?.get(1) ?: ""
                if (headers.contains("filename=")) files.add(name to content)
                else params[name] = String(content, Charsets.UTF_8)
            }
            pos = next
        }
    }

    private fun indexOf(data: ByteArray, pattern: ByteArray, from: Int): Int {
        outer@ for (i in from..data.size - pattern.size) {
            for (j in pattern.indices) if (data[i + j] != pattern[j]) continue@outer
            return i
        }
        return -1
    }

    /** A plain PNG of one colour, the placeholder for seeded photos. */
    fun placeholderPng(rgb: Int, width: Int = 320, height: Int = 240): ByteArray {
        val pixels = ByteArrayOutputStream()
        DeflaterOutputStream(pixels).use { out ->
            val row = ByteArray(1 + width * 3)
            for (x in 0 until width) {
                row[1 + x * 3] = (rgb shr 16).toByte(); row[2 + x * 3] = (rgb shr 8).toByte(); row[3 + x * 3] = rgb.toByte()
            }
            repeat(height) { out.write(row) }
        }
        val png = ByteArrayOutputStream()
        png.write(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 13, 10, 26, 10))
        fun chunk(type: String, data: ByteArray) {
            val typed = type.toByteArray() + data
            val crc = CRC32().apply { update(typed) }
            png.write(ByteBuffer.allocate(4).putInt(data.size).array())
            png.write(typed)
            png.write(ByteBuffer.allocate(4).putInt(crc.value.toInt()).array())
        }
        chunk("IHDR", ByteBuffer.allocate(13).putInt(width).putInt(height).put(8).put(2).put(0).put(0).put(0).array())
        chunk("IDAT", pixels.toByteArray())
        chunk("IEND", ByteArray(0))
        return png.toByteArray()
    }
}
