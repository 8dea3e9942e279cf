// Stand-in for the YouTube Data API search endpoint (/youtube/v3/search), for local runs and tests:
// an HTTP server on 127.0.0.1 answering from stubs/youtube/catalog.json (relative to the project
// root) in the API's JSON shape, with the videos whose title, description or channel contain every
// word of q. The app's "youtube_api" base_url setting points at http://127.0.0.1:PORT/youtube/v3/.
package com.galdetia.stubs

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder

object YouTubeApiStub {
    private var server: HttpServer? = null

    /** Starts serving on [port] (0 picks a free one) and returns the port in use. */
    fun start(port: Int = 0): Int {
        stop()
        val catalog = loadCatalog(File("stubs/youtube/catalog.json"))
        val httpServer = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        httpServer.createContext("/youtube/v3/search") { exchange ->
            val params = exchange.requestURI.rawQuery.orEmpty().split("&").map { it.split("=", limit = 2) }
                .filter { it.size == 2 }.associate { it[0] to URLDecoder.decode(it[1], "UTF-8") }
            val words = params["q"].orEmpty().lowercase().split(Regex("\\s+")).filter { it.isNotEmpty() }
            val hits = catalog.filter { video ->
                val text = listOf("title", "description", "channelTitle").joinToString(" ") { video[it].orEmpty() }.lowercase()
                words.all { it in text }
            }.take(params["maxResults"]?.toIntOrNull() ?: 5)
            val body = hits.joinToString(",", "{\"items\":[", "]}") { toJson(it) }
                .toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json; charset=UTF-8")
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        httpServer.start()
        server = httpServer
        return httpServer.address.port
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    // The catalog is a JSON array of flat objects with string values; the values are kept as
    // written (still JSON-escaped), so they go back into the answer unchanged.
    private fun loadCatalog(file: File): List<Map<String, String>> =
        Regex("\\{[^{}]*\\}").findAll(file.readText()).map { obj ->
            Regex("\"(\\w+)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").findAll(obj.value)
                .associate { it.groupValues[1] to it.groupValues[2] }
        }.toList()

    private fun toJson(video: Map<String, String>): String {
        fun str(key: String) = "\"" + video[key].orEmpty() + "\""
        val thumbnail = "{\"url\":${str("thumbnailUrl")}}"
        return "{\"id\":{\"kind\":\"youtube#video\",\"videoId\":${str("videoId")}}," +
            "\"snippet\":{\"title\":${str("title")},\"description\":${str("description")}," +
            "\"channelTitle\":${str("channelTitle")},\"thumbnails\":{\"default\":$thumbnail,\"medium\":$thumbnail}}}"
    }

    /** Runs the stand-in until the process is stopped: args = [port] (default 8089). */
    @JvmStatic
    fun main(args: Array<String>) {
        val port = start(args.firstOrNull()?.toInt() ?: 8089)
        println("YouTube API stand-in on http://127.0.0.1:$port/youtube/v3/search")
    }
}
