// Stand-in for the station API server, which can't be had here: an HTTP server on loopback that
// answers the app's requests from a data file (stubs/stations.json) and keeps and prints each ping.
package stubs

import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

object StationApiStub {
    val pings = mutableListOf<String>()

    private fun JSONArray.objects() = List(length()) { getJSONObject(it) }

    fun start(dataFile: File, port: Int) {
        val data = JSONObject(dataFile.readText())
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        server.createContext("/stations/") { exchange ->
            val path = exchange.requestURI.path.split("/")
            val query = exchange.requestURI.query.split("&").associate { it.substringBefore("=") to it.substringAfter("=") }
            val station = data.getJSONObject("stations").optJSONObject(path[2])
            val (code, body) = when {
                !data.getJSONObject("keys").has(query["key"]) -> 401 to ""
                station == null -> 404 to ""
                path[3] != "columns" -> 200 to station.getJSONArray(path[3]).toString()
                ping(station, path, query) -> 200 to ""
                else -> 404 to ""
            }
            exchange.sendResponseHeaders(code, 0)
            exchange.responseBody.use { it.write(body.toByteArray()) }
        }
        server.start()
    }

    private fun ping(station: JSONObject, path: List<String>, query: Map<String, String>): Boolean {
        val column = station.getJSONArray("structure").objects().find { it.getInt("columnId").toString() == path[4] } ?: return false
        if (column.getJSONArray("products").objects().none { it.getString("productId") == query["fuel"] }) return false
        pings.add("station=${path[2]} column=${path[4]} fuel=${query["fuel"]} service=${query["service"]}")
        println("ping: ${pings.last()}")
        return true
    }
}
