package com.calreren.cadete

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.ServerSocket

/**
 * Runs stubs/backend.py on one port for the whole run, anew for each test, and points the app at
 * it through the settings cadete.apiBase and cadete.siteBase.
 */
object Backend {
    val port: Int = System.getProperty("cadete.siteBase")?.substringAfterLast(':')?.toInt()
        ?: ServerSocket(0).use { it.localPort }.also {
            System.setProperty("cadete.siteBase", "http://127.0.0.1:$it")
            System.setProperty("cadete.apiBase", "http://127.0.0.1:$it/api")
        }
    private var process: Process? = null
    private var fake: HttpServer? = null

    fun restart() {
        stop()
        val p = ProcessBuilder("python3", "stubs/backend.py", "$port").redirectErrorStream(true).start()
        process = p
        check(p.inputStream.bufferedReader().readLine()?.startsWith("backend on") == true) { "backend did not start" }
    }

    /** Serves [body] to every request in the backend's place, handing each request's body to [seen]. */
    fun fake(body: String, seen: (String) -> Unit = {}) {
        stop()
        fake = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            createContext("/") { ex ->
                seen(ex.requestBody.readBytes().decodeToString())
                val bytes = body.toByteArray()
                ex.sendResponseHeaders(200, bytes.size.toLong())
                ex.responseBody.use { it.write(bytes) }
            }
            start()
        }
    }

    fun stop() {
        process?.run { destroy(); waitFor() }
        fake?.stop(0)
        process = null
        fake = null
    }
}
