package app.weather.model

import app.billing.DateSerializer
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * One weather report: the current weather of a place, or one item of its hourly or daily
 * forecast. Temperatures are kept in °C, pressure in hPa, wind speed in m/s.
 */
@Serializable
@SerialName("com.miriro.weather.model.WeatherReport")
class WeatherReport {
    var cityName: String = ""
    var locationName: String = ""
    /** The time the report describes. */
    @Serializable(with = DateSerializer::class)
    var time: Date = Date()
    /** The time the report was fetched. */
    @Serializable(with = DateSerializer::class)
    var updated: Date = Date()
    @Serializable(with = DateSerializer::class)
    var sunrise: Date = Date(0)
    @Serializable(with = DateSerializer::class)
    var sunset: Date = Date(0)
    var temp: Double = 0.0
    var feelsLikeTemp: Double = 0.0
    var tempMin: Double = 0.0
    var tempMax: Double = 0.0
    var humidity: Int = 0
    var pressure: Double = 0.0
    var windSpeed: Double = 0.0
    var windDegree: Double = 0.0
    var cloudCover: Int = 0
    var rainChance: Int = 0
    /** Rain in mm. */
    var rainfall: Int = 0
    /** The chances of rain, snow and hail added up (0 to 300). */
    var precipitationPossibility: Int = 0
    /** A key of WeatherModel.conditionNames, 1 (sun) to 10 (hail). */
    var conditionCode: Int = 3
    var description: String = ""

    val updatedAt: String
        get() = SimpleDateFormat(Settings.DEFAULT.timeFormatPattern, Locale.US).format(updated)

    /** unit 0 gives °C, 1 gives °F. */
    fun temperature(unit: Int) = convert(temp, unit)

    fun feelsLike(unit: Int) = convert(feelsLikeTemp, unit)

    fun minTemp(unit: Int) = convert(tempMin, unit)

    fun maxTemp(unit: Int) = convert(tempMax, unit)

    fun formatHumidity() = "$humidity%"

    /** unit 0 gives m/s, 1 km/h, 2 mph. */
    fun formatWindSpeed(unit: Int) = when (unit) {
        1 -> "%.1f km/h".format(windSpeed * 3.6)
        2 -> "%.1f mph".format(windSpeed * 2.23694)
        else -> "%.1f m/s".format(windSpeed)
    }

    fun conditionText() = description

    fun formatTime(pattern: String, locale: Locale): String = SimpleDateFormat(pattern, locale).format(time)

    /** Min and max take in the temperatures of the forecasts for the next 24 hours. */
    fun attachForecasts(forecasts: Collection<WeatherReport>) {
        for (forecast in forecasts.filter { it.time.time - time.time < 24 * 3600 * 1000L }) {
            tempMin = Math.min(tempMin, forecast.temp)
            tempMax = Math.max(tempMax, forecast.temp)
        }
    }

    companion object {
        /** Wind directions by 22.5-degree sector, from index 1 (0 degrees) to 17 (360 degrees). */
        val windDirections = arrayOf("", "N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE", "S", "SSW", "SW", "WSW", "W", "WNW", "NW", "NNW", "N")

        private fun convert(celsius: Double, unit: Int) = if (unit == 1) celsius * 9 / 5 + 32 else celsius
    }
}
