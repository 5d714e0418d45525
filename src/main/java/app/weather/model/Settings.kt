/*
 * Serializable user preferences made of integer unit codes and boolean toggles; the companion
 * holds a shared, reassignable default instance and renders it as JSON.
 */
package app.weather.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonConfiguration

@Serializable
@SerialName("com.miriro.weather.model.Settings")
class Settings {
    var temperatureUnits: Int = 0
    var timeFormat: Int = 0
    var windSpeedUnits: Int = 0
    var pressureUnits: Int = 0
    var trackLocation: Boolean = true
    var neverLockOnCharge: Boolean = true
    var showOngoingNotification: Boolean = true

    val timeFormatPattern: String
        get() = if (timeFormat == 0) "hh:mm a" else "HH:mm"


    companion object {
        @JvmField
        var DEFAULT = Settings()

        override fun toString(): String {
            return Json(JsonConfiguration.Stable).stringify(serializer(), DEFAULT)
        }
    }
}
