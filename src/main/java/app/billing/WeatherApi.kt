/*
 * Fetches city names, current weather and forecasts from a weather HTTP service through one shared
 * OkHttp client. Each public fetch method uses a coordinate endpoint when the location has
 * coordinates and a name-query endpoint otherwise, then passes the response body to JsonUtil for
 * parsing. Every request blocks the calling thread through execute(), so on Android it has to run
 * off the main thread, as ResolveCityByLatLonJob does on Dispatchers.IO. Failures surface as
 * exceptions: network errors from OkHttp, a null body, or parse and cast errors.
 */
package app.billing

import app.common.data.json.JsonUtil
import app.weather.model.Location
import app.weather.model.WeatherReport
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import java.net.URLEncoder
import java.util.concurrent.TimeUnit

class WeatherApi {

    private val client: OkHttpClient

    init {

        // The connect, write and read phases may each take 20 s, and the whole call is capped at
        // 40 s.
        client = OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(20, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .callTimeout(40, TimeUnit.SECONDS)
            .build()
    }

    /**
     * lat and lng go into the query without encoding, so they are expected as plain numeric
     * strings. A missing response, city or country key throws JSONException, and a non-string
     * value throws ClassCastException.
     */
    fun lookupCity(lat: String, lng: String): Location {
        val url = "https://weather.api.example:8181/v1/get-city?lat=${lat}&lng=${lng}"
        val req = Request.Builder()
            .url(url)
            .build()

        val resp = client.newCall(req).execute()
        val body = resp.body!!.string()
        val jsonObject = JSONObject(body)
        val response = jsonObject.get("response") as JSONObject
        val city = response.get("city") as String
        val country = response.get("country") as String
        // The Location is built from city and country only; callers add the coordinates
        // themselves.
        return Location(city, country)
    }

    /**
     * Coordinates take priority over the name: a location that has coordinates goes to the lat/lon
     * endpoint, and its name is only sent along as loc.
     */
    fun fetchDailyForecast(location: Location): Collection<WeatherReport> {

        return if (location.hasCoordinates())
            fetchDailyForecastWithCoordinates(location.lat, location.lng, location.name)
        else
            fetchDailyForecastWithQuery(location.name)
    }

    private fun fetchDailyForecastWithQuery(query: String): Collection<WeatherReport> {

        // The query is URL-encoded as UTF-8 so that spaces and punctuation in a place name
        // survive; for example "New York" becomes New+York.
        val url = "https://weather.api.example:8181/v1/get-forecast-daily?query=${URLEncoder.encode(query, "UTF-8")}"
        // Prints to standard output, which Android routes to logcat.
        println(url)
        val req = Request.Builder()
            .url(url)
            .build()

        val resp = client.newCall(req).execute()
        return JsonUtil.parseDailyForecast(resp.body!!.string())
    }

    private fun fetchDailyForecastWithCoordinates(
        lat: Double,
        lng: Double,
        name: String
    ): Collection<WeatherReport> {

        val url =
            "https://weather.api.example:8181/v1/get-forecast-daily-by-lat-lon?lat=${lat}&lon=${lng}&app=weather&loc=${URLEncoder.encode(name, "UTF-8")}"
        println(url)
        val req = Request.Builder()
            .url(url)
            .build()

        val resp = client.newCall(req).execute()
        return JsonUtil.parseDailyForecast(resp.body!!.string())
    }

    /**
     * Uses the same dispatch as fetchDailyForecast, but the body is parsed with
     * JsonUtil.parseForecast.
     */
    fun fetchForecast(location: Location): Collection<WeatherReport> {

        return if (location.hasCoordinates())
            fetchForecastWithCoordinates(location.lat, location.lng, location.name)
        else
            fetchForecastWithQuery(location.name)
    }

    private fun fetchForecastWithQuery(query: String): Collection<WeatherReport> {

        val url = "https://weather.api.example:8181/v1/get-forecast?query=${URLEncoder.encode(query, "UTF-8")}"
        val req = Request.Builder()
            .url(url)
            .build()

        val resp = client.newCall(req).execute()
        return JsonUtil.parseForecast(resp.body!!.string())
    }

    private fun fetchForecastWithCoordinates(
        lat: Double,
        lng: Double,
        name: String
    ): Collection<WeatherReport> {

        val url =
            "https://weather.api.example:8181/v1/get-forecast-by-lat-lon?lat=${lat}&lon=${lng}&app=weather&loc=${URLEncoder.encode(name, "UTF-8")}"
        val req = Request.Builder()
            .url(url)
            .build()

        val resp = client.newCall(req).execute()
        return JsonUtil.parseForecast(resp.body!!.string())
    }

    /**
     * Returns one report; both branches overwrite its locationName with the name or query that was
     * requested, not a name from the response.
     */
    fun fetchWeather(location: Location): WeatherReport {

        return if (location.hasCoordinates())
            fetchWeatherWithCoordinates(location.lat, location.lng, location.name)
        else
            fetchWeatherWithQuery(location.name)
    }

    private fun fetchWeatherWithCoordinates(lat: Double, lng: Double, name: String): WeatherReport {

        val url =
            "https://weather.api.example:8181/v1/get-weather-by-lat-lon?lat=${lat}&lon=${lng}&app=weather&loc=${URLEncoder.encode(name, "UTF-8")}"
        val req = Request.Builder()
            .url(url)
            .build()

        val resp = client.newCall(req).execute()
        val r = JsonUtil.parseWeather(resp.body!!.string())
        r.locationName = name
        return r
    }

    private fun fetchWeatherWithQuery(query: String): WeatherReport {

        val url = "https://weather.api.example:8181/v1/get-weather?query=${URLEncoder.encode(query, "UTF-8")}"
        val req = Request.Builder()
            .url(url)
            .build()

        val resp = client.newCall(req).execute()
        val r = JsonUtil.parseWeather(resp.body!!.string())
        r.locationName = query
        return r
    }
}
