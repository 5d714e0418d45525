/*
 * Serializable location with a name, country and coordinates; the serial name fixes the stored
 * type name independently of the Kotlin package.
 */
package app.weather.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("com.miriro.weather.model.Location")
class Location(
        var name: String = "",
        var country: String = ""
) {
    var lat = 0.0
    var lng = 0.0
    var manuallyAdded = false

    val displayName: String
        get() = "$name, $country"

    fun hasCoordinates(): Boolean {
        // Either coordinate being exactly 0.0 counts as missing, so (0.0, 12.5) returns false.
        return lat != 0.0 && lng != 0.0
    }

    fun describe(): String {
        return "city: $name, country: $country"
    }

    override fun toString(): String {
        return ""
    }
}
