// Stand-in for the station API server: answers on loopback from stubs/stations.json, and keeps and prints each ping.
package stubs

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpServer
import ru.bratanor.alissonpark.data.remote.models_fuels.StationColumn
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress

object StationApiStub {
    val pings = mutableListOf<String>()

    fun start(dataFile: File, port: Int) {
        val data = Gson().fromJson(dataFile.readText(), JsonObject::class.java)
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        // {stationId}/structure, {stationId}/prices and {stationId}/columns/{columnId}/ping
        server.createContext("/stations/") { exchange ->
            val path = exchange.requestURI.path.split("/")
            val query = exchange.requestURI.query.split("&").associate { it.substringBefore("=") to it.substringAfter("=") }
            val station = data.getAsJsonObject("stations").getAsJsonObject(path[2])
            val (code, body) = when {
                !data.getAsJsonObject("keys").has(query["key"]) -> 401 to ""
                station == null -> 404 to ""
                path[3] != "columns" -> 200 to station[path[3]].toString()
                Gson().fromJson(station["structure"], Array<StationColumn>::class.java).none { it.columnId.toString() == path[4] && it.products.any { fuel -> fuel.productId == query["fuel"] } } -> 404 to ""
                else -> 200 to "".also { pings.add("${exchange.requestURI}") }
            }
            if (path[3] == "columns") println("ping $code: ${exchange.requestURI}")
            exchange.sendResponseHeaders(code, 0)
            exchange.responseBody.use { it.write(body.toByteArray()) }
        }
        server.start()
    }
}
