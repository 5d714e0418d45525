/*
 * Turns the weather server's JSON text into WeatherReport objects. The three public parsers wrap
 * the text in a JSONObject and pass it either straight to parseReport or through parseList, which
 * maps each element of the "list" array through parseReport. Required keys (city, time, temp,
 * condition) throw a JSONException when absent, while the other keys fall back to defaults.
 */
package app.common.data.json

import app.weather.model.WeatherReport
import org.json.JSONObject
import java.util.Date

/**
 * Reads the weather server's answers: a report is an object with the city, epoch-second times
 * and the measurements; a forecast holds its reports in "list".
 */
object JsonUtil {

    fun parseWeather(json: String): WeatherReport = parseReport(JSONObject(json))

    fun parseForecast(json: String): Collection<WeatherReport> = parseList(JSONObject(json))

    /**
     * Reads the same shape as parseForecast, with reports in "list".
     */
    fun parseDailyForecast(json: String): Collection<WeatherReport> = parseList(JSONObject(json))

    private fun parseList(json: JSONObject): Collection<WeatherReport> {
        val list = json.getJSONArray("list")
        return (0 until list.length()).map { parseReport(list.getJSONObject(it)) }
    }

    private fun parseReport(json: JSONObject) = WeatherReport().apply {
        cityName = json.getString("city")
        // The server sends epoch seconds and Date wants milliseconds, so 1700000000 becomes
        // 1700000000000.
        time = Date(json.getLong("time") * 1000)
        // Set to the moment of parsing, not to a server value.
        updated = Date()
        temp = json.getDouble("temp")
        // Missing feels-like, min and max fall back to temp, so min = max = temp until
        // attachForecasts widens them.
        feelsLikeTemp = json.optDouble("feels_like", temp)
        tempMin = json.optDouble("temp_min", temp)
        tempMax = json.optDouble("temp_max", temp)
        // optInt gives 0 for a missing key.
        humidity = json.optInt("humidity")
        pressure = json.optDouble("pressure", 0.0)
        windSpeed = json.optDouble("wind_speed", 0.0)
        windDegree = json.optDouble("wind_deg", 0.0)
        cloudCover = json.optInt("clouds")
        rainChance = json.optInt("rain_chance")
        rainfall = json.optInt("rain")
        precipitationPossibility = json.optInt("precipitation")
        conditionCode = json.getInt("condition")
        description = json.optString("description")
        // Without the key, sunrise and sunset keep WeatherReport's Date(0).
        if (json.has("sunrise")) sunrise = Date(json.getLong("sunrise") * 1000)
        if (json.has("sunset")) sunset = Date(json.getLong("sunset") * 1000)
    }
}
