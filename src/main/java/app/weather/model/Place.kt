/*
 * Mutable holder of a place's name, country and coordinates, defaulting to empty or zero.
 */
package app.weather.model

class Place(var name: String = "") {
    var lat = 0.0
    var lng = 0.0
    var country = ""
}
