/*
 * Serves HTTP on loopback at a port the system picks when the server is made, so baseUrl works
 * before start and brackets an IPv6 host. Other methods on /events get 405, and close stops
 * without delay.
 */
package com.dratarel.agno.contentservice

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.net.Inet6Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Stand-in for the content service (the licence authority ContentLoader asks for item JSON, and
 * the data endpoint the data plugin posts events to), which can't be had here. It listens on the
 * loopback address at a free port. It ALWAYS refuses the licence: every item request gets HTTP 401,
 * whatever key it carries; there are no items. `POST <baseUrl>events` records the posted body.
 * A run or test starts it and sets the system property agnoplayer.baseUrl to [baseUrl].
 */
class ContentServiceStandIn : Closeable {

    /** Item requests as "<path>?<query>" plus the licence key header, in arrival order. */
    val itemRequests = CopyOnWriteArrayList<String>()

    /** Bodies posted to the events endpoint, in arrival order. */
    val events = CopyOnWriteArrayList<String>()

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/events") { exchange ->
            if (exchange.requestMethod == "POST") {
                events += exchange.requestBody.bufferedReader().use { it.readText() }
                exchange.answer(204, "")
            } else {
                exchange.answer(405, "")
            }
        }
        createContext("/") { exchange ->
            exchange.requestBody.close()
            itemRequests += "${exchange.requestURI} key=${exchange.requestHeaders.getFirst("X-License-Key")}"
            exchange.answer(401, """{"error":"licence refused"}""")
        }
    }

    val baseUrl: String
        get() = server.address.let { address ->
            val host = address.address.hostAddress.let { if (address.address is Inet6Address) "[$it]" else it }
            "http://$host:${address.port}/"
        }

    fun start(): ContentServiceStandIn = apply { server.start() }

    override fun close() = server.stop(0)

    private fun HttpExchange.answer(code: Int, body: String) {
        val bytes = body.toByteArray()
        sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        responseBody.use { it.write(bytes) }
    }
}
