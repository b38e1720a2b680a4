package com.solvivo

import com.github.kittinunf.fuel.core.FoldableResponseInterceptor
import com.github.kittinunf.fuel.core.FuelManager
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

    /** Runs block while answers on paths starting with prefix are the backend's error reply, which has no data. */
    fun errorReplies(prefix: String, block: () -> Unit) {
        val refuse: FoldableResponseInterceptor = { next -> { req, res -> next(req, if (!req.url.path.startsWith(prefix)) res else
            res.copy(body = DefaultBody.from({ "{\"code\":2,\"msg\":\"系统繁忙\"}".byteInputStream() }, null))) } }
        FuelManager.instance.addResponseInterceptor(refuse)
        try { block() } finally { FuelManager.instance.removeResponseInterceptor(refuse) }
    }
}
