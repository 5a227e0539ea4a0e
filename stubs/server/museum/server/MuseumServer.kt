// Stand-in for the museum's server, which can't be had here: it answers the app's two calls from the
// tours and content kept in its folder, and listens on 127.0.0.1 only.
//   POST /renbelio  {"id": app id}   -> <folder>/apps/<app id>.json, the app's tours
//   GET  /storage/audioguide/<id>.zip -> <folder>/content/<id>/ zipped, paths relative to it
package museum.server

import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

class MuseumServer(private val folder: File, port: Int = 0) {

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    /** The base address of both calls. */
    val url: String
        get() = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/renbelio") { exchange ->
            val body = exchange.requestBody.reader().readText()
            val id = JsonParser().parse(body).asJsonObject["id"].asString
            val tours = File(folder, "apps/$id.json")
            if (exchange.requestMethod != "POST" || !tours.isFile) reply(exchange, 404, ByteArray(0))
            else reply(exchange, 200, tours.readBytes(), "application/json")
        }
        server.createContext("/storage/audioguide/") { exchange ->
            val content = File(folder, "content/" + exchange.requestURI.path.substringAfterLast('/').removeSuffix(".zip"))
            if (!content.isDirectory) reply(exchange, 404, ByteArray(0))
            else reply(exchange, 200, zip(content), "application/zip")
        }
    }

    fun start(): MuseumServer = apply { server.start() }

    fun stop() = server.stop(0)

    private fun zip(dir: File): ByteArray {
        val bytes = ByteArrayOutputStream()
        ZipOutputStream(bytes).use { zip ->
            dir.walkTopDown().filter { it.isFile }.sortedBy { it.path }.forEach {
                zip.putNextEntry(ZipEntry(it.relativeTo(dir).invariantSeparatorsPath))
                it.inputStream().use { input -> input.copyTo(zip) }
                zip.closeEntry()
            }
        }
        return bytes.toByteArray()
    }

    private fun reply(exchange: HttpExchange, status: Int, body: ByteArray, type: String = "text/plain") {
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }
}
