// Stand-in for the weather server the app calls at weather.api.example:8181 (not reachable here):
// a small HTTPS server answering /v1/get-city, get-weather, get-forecast and get-forecast-daily, by
// query and by lat/lon, from a data file of cities with their weather. Times in the data are
// relative ("hour", "day", "HH:mm") and are made absolute when served. It takes its TLS key and
// certificate for weather.api.example from the JVM's key store (javax.net.ssl.keyStore: the stubs
// build makes stubs/target/weather-server.p12, which the tests also trust).
package weatherserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonConfiguration
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneOffset
import javax.net.ssl.SSLContext

class WeatherServer(data: String, private val port: Int = 8181) {
    private val cities = Json(JsonConfiguration.Stable).parseJson(data).jsonObject.getArray("cities").map { it.jsonObject }
    private var server: HttpsServer? = null

    fun start(): WeatherServer {
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            httpsConfigurator = HttpsConfigurator(SSLContext.getDefault())
            createContext("/v1/") { exchange -> answer(exchange) }
            start()
        }
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun answer(exchange: HttpExchange) {
        val query = (exchange.requestURI.rawQuery ?: "").split("&").filter { "=" in it }.associate {
            it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
        }
        val call = exchange.requestURI.path.removePrefix("/v1/")
        val city = if (call.endsWith("-by-lat-lon") || call == "get-city") {
            nearest(query["lat"]?.toDoubleOrNull(), (query["lon"] ?: query["lng"])?.toDoubleOrNull())
        } else {
            cities.firstOrNull { it.getPrimitive("name").content.equals(query["query"], ignoreCase = true) }
        }
        val body = when {
            city == null -> null
            call == "get-city" -> JsonObject(mapOf("response" to JsonObject(mapOf("city" to city["name"]!!, "country" to city["country"]!!))))
            call.startsWith("get-weather") -> served(city, city.getObject("current"))
            call.startsWith("get-forecast-daily") -> JsonObject(mapOf("city" to city["name"]!!, "list" to reports(city, "daily")))
            call.startsWith("get-forecast") -> JsonObject(mapOf("city" to city["name"]!!, "list" to reports(city, "hourly")))
            else -> null
        }
        val status = if (body == null) 404 else 200
        val bytes = (body ?: JsonObject(mapOf("error" to JsonPrimitive("unknown city or call")))).toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    /** The city closest to lat/lon, if one lies within a degree. */
    private fun nearest(lat: Double?, lon: Double?): JsonObject? {
        if (lat == null || lon == null) return null
        val city = cities.minBy { distance(it, lat, lon) } ?: return null
        return if (distance(city, lat, lon) <= 1.0) city else null
    }

    private fun distance(city: JsonObject, lat: Double, lon: Double) =
        Math.hypot(city.getPrimitive("lat").double - lat, city.getPrimitive("lng").double - lon)

    private fun reports(city: JsonObject, key: String) =
        kotlinx.serialization.json.JsonArray(city.getArray(key).map { served(city, it.jsonObject) })

    /** The report with its relative times made absolute (epoch seconds, UTC) and the city named. */
    private fun served(city: JsonObject, report: JsonObject): JsonObject {
        val now = System.currentTimeMillis() / 1000
        val today = LocalDate.now(ZoneOffset.UTC)
        fun at(time: JsonElement?) = today.atTime(LocalTime.parse(time!!.primitive.content)).toEpochSecond(ZoneOffset.UTC)
        val fields = report.toMutableMap()
        fields["time"] = JsonPrimitive(when {
            "hour" in report -> now / 3600 * 3600 + report.getPrimitive("hour").long * 3600
            "day" in report -> today.plusDays(report.getPrimitive("day").long).atTime(12, 0).toEpochSecond(ZoneOffset.UTC)
            else -> now
        })
        if ("sunrise" in report) fields["sunrise"] = JsonPrimitive(at(report["sunrise"]))
        if ("sunset" in report) fields["sunset"] = JsonPrimitive(at(report["sunset"]))
        fields["city"] = city["name"]!!
        fields["country"] = city["country"]!!
        return JsonObject(fields)
    }

    companion object {
        /** Serves the data file (first argument, default stubs/weather-data.json) until stopped. */
        @JvmStatic
        fun main(args: Array<String>) {
            val data = File(args.getOrElse(0) { "stubs/weather-data.json" }).readText()
            WeatherServer(data, args.getOrElse(1) { "8181" }.toInt()).start()
            println("weather server stand-in listening on 127.0.0.1:${args.getOrElse(1) { "8181" }}")
        }
    }
}
