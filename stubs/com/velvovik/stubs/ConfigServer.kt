// Stand-in for the real remote config host (it can't be had): serves given JSON configs on 127.0.0.1.
package com.velvovik.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap

/**
 * A small config server on 127.0.0.1 and a free port. `GET /<casId>` answers 200 with the JSON of
 * that CAS id (Content-Type application/json); any other request gets 404.
 *
 * Each config is either a [File] (read on every request, so edits show at once) or the JSON text
 * itself (any other value, by its `toString()`).
 */
class ConfigServer(configs: Map<String, Any> = emptyMap()) {

    private val configs = ConcurrentHashMap<String, Any>(configs)

    private var server: HttpServer? = null

    /**
     * "http://127.0.0.1:<port>", valid once [start]ed.
     */
    val url: String
        get() {
            val server = server ?: throw IllegalStateException("Config server not started")
            return "http://127.0.0.1:" + server.address.port
        }

    /**
     * Sets (or replaces) the config of [casId]: a [File] or the JSON text.
     */
    fun put(casId: String, config: Any) {
        configs[casId] = config
    }

    fun remove(casId: String) {
        configs.remove(casId)
    }

    @Synchronized
    fun start(): ConfigServer {
        if (server != null) return this
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            try {
                respond(exchange)
            } finally {
                exchange.close()
            }
        }
        server.start()
        this.server = server
        return this
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun respond(exchange: HttpExchange) {
        val path = exchange.requestURI.rawPath.orEmpty().removePrefix("/")
        val casId = URLDecoder.decode(path, "UTF-8")
        val config = if (exchange.requestMethod == "GET" && casId.isNotEmpty() && !casId.contains('/'))
            configs[casId] else null
        val body = when (config) {
            null -> null
            is File -> if (config.isFile) config.readBytes() else null
            else -> config.toString().toByteArray(Charsets.UTF_8)
        }
        if (body == null) {
            val text = "Not found".toByteArray(Charsets.UTF_8)
            exchange.responseHeaders.set("Content-Type", "text/plain; charset=utf-8")
            exchange.sendResponseHeaders(404, text.size.toLong())
            exchange.responseBody.write(text)
            return
        }
        exchange.responseHeaders.set("Content-Type", "application/json")
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.write(body)
    }
}

/**
 * Manual runs: `casId=path/to/config.json ...`; starts the server, prints its URL and waits.
 */
fun main(args: Array<String>) {
    val configs = LinkedHashMap<String, Any>()
    for (arg in args) {
        val at = arg.indexOf('=')
        require(at > 0) { "Expected casId=path/to/file.json, got '$arg'" }
        val file = File(arg.substring(at + 1))
        require(file.isFile) { "No such file: $file" }
        configs[arg.substring(0, at)] = file
    }
    val server = ConfigServer(configs).start()
    println(server.url)
    Runtime.getRuntime().addShutdownHook(Thread { server.stop() })
    Thread.currentThread().join()
}
