package com.solvivo

import com.github.kittinunf.fuel.core.FoldableResponseInterceptor
import com.github.kittinunf.fuel.core.FuelManager
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.fuel.core.requests.DefaultBody
import org.robolectric.shadows.ShadowLooper
import stubserver.PanoServer
import java.io.File

/**
 * Starts the backend stand-in from stubs/server and points the app's setting at it. Each fresh()
 * gives a new store from the seed on the same address, which the app read once at start.
 */
object Backend {
    private var port = 0
    private var server: PanoServer? = null

    fun fresh(): PanoServer {
        server?.stop()
        val started = PanoServer(port, File("stubs/server"))
        started.start()
        port = started.listeningPort
        System.setProperty("solvivo.serverUrl", started.url())
        server = started
        return started
    }

    /** Runs the main looper until the condition holds: Fuel answers on its own threads first. */
    fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
            ShadowLooper.idleMainLooper()
        }
    }

    /** While block runs, replies to paths that hold path carry body; then lets the app take the last of them. */
    fun replying(path: String, body: String, block: () -> Unit) {
        var given = 0
        val swap: FoldableResponseInterceptor = { next -> { req, res ->
            if (!req.url.path.contains(path)) next(req, res)
            else next(req, Response(res.url, res.statusCode, "", res.headers, 0L, DefaultBody.from({ body.byteInputStream() }, null)).also { given++ })
        } }
        FuelManager.instance.addResponseInterceptor(swap)
        try {
            block()
            waitFor { given > 0 }
            Thread.sleep(300)
            ShadowLooper.idleMainLooper()
        } finally { FuelManager.instance.removeResponseInterceptor(swap) }
    }

    /** Runs block while answers on paths holding prefix are the backend's error reply, which has no data. */
    fun errorReplies(prefix: String, block: () -> Unit) = replying(prefix, """{"code":2,"msg":"系统繁忙"}""", block)
}
