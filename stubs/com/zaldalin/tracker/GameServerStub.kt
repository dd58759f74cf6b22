// Stand-in for the game server, which is not rebuilt here: it listens on loopback on a free port,
// keeps each request it gets for its caller to read and answers 204.
package com.zaldalin.tracker

import com.sun.net.httpserver.HttpServer

import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue

class GameServerStub : AutoCloseable {
    data class Post(val path: String, val authorization: String?, val body: String)

    val posts = LinkedBlockingQueue<Post>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { exchange ->
            posts.add(Post(exchange.requestURI.path, exchange.requestHeaders.getFirst("Authorization"), exchange.requestBody.readBytes().decodeToString()))
            exchange.sendResponseHeaders(204, -1)
            exchange.close()
        }
        start()
    }
    val baseUrl = "http://localhost:${server.address.port}"

    override fun close() = server.stop(0)
}
