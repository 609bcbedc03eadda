// Local HTTP server for tests and the start (JVM only, never referenced by app code): serves the
// files of a folder (e.g. stubs/server/) on 127.0.0.1, standing in for the remote config, template,
// banner and model hosts. 404 for a missing file, 403 for a path with "..".
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class LocalServer(private val root: File, private val port: Int = 0) {
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null

    /** Starts serving (on [port], or a free port when it is 0) and returns the port. */
    @Synchronized
    fun start(): Int {
        server?.let { return it.address.port }
        val pool = Executors.newCachedThreadPool { task -> Thread(task, "LocalServer").apply { isDaemon = true } }
        val http = HttpServer.create(InetSocketAddress(InetAddress.getByName(HOST), port), 0)
        http.createContext("/") { exchange ->
            try {
                serve(exchange)
            } finally {
                exchange.close()
            }
        }
        http.executor = pool
        http.start()
        server = http
        executor = pool
        return http.address.port
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
        executor = null
    }

    /** The address of [path] (relative to the folder) on the running server. */
    @Synchronized
    fun url(path: String): String {
        val running = checkNotNull(server) { "LocalServer is not started" }
        return "http://$HOST:${running.address.port}/${path.removePrefix("/")}"
    }

    private fun serve(exchange: HttpExchange) {
        val method = exchange.requestMethod
        if (method != "GET" && method != "HEAD") {
            exchange.sendResponseHeaders(405, -1)
            return
        }
        val path = exchange.requestURI.path.orEmpty().removePrefix("/")
        if (path.split('/', '\\').any { it == ".." }) {
            exchange.sendResponseHeaders(403, -1)
            return
        }
        val file = File(root, path)
        if (!file.isFile) {
            exchange.sendResponseHeaders(404, -1)
            return
        }
        exchange.responseHeaders.set("Content-Type", contentType(file.name))
        if (method == "HEAD") {
            exchange.responseHeaders.set("Content-Length", file.length().toString())
            exchange.sendResponseHeaders(200, -1)
            return
        }
        exchange.sendResponseHeaders(200, file.length())
        file.inputStream().use { it.copyTo(exchange.responseBody) }
    }

    private fun contentType(name: String): String = when (name.substringAfterLast('.', "").lowercase()) {
        "json" -> "application/json"
        "png" -> "image/png"
        "jpg", "jpeg" -> "image/jpeg"
        "mp4" -> "video/mp4"
        "txt" -> "text/plain; charset=utf-8"
        else -> "application/octet-stream"
    }

    private companion object {
        const val HOST = "127.0.0.1"
    }
}
