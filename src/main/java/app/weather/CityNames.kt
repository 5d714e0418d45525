/*
 * Holds a fixed array of fifteen place-name strings, exposed to Java callers as a static field
 * through @JvmField.
 */
package app.weather

object CityNames {
    @JvmField
    val cityNames = arrayOf(
        "Pimpri-Chinchwad",
        "Kalyan-Dombivli",
        "Vasai-Virar",
        "Maheshtala",
        "Davanagere",
        "South Dumdum",
        "North Dumdum",
        "Bidhannagar",

        "Deoghar",
        "Chittoor",
        "Tenali",
        "Sasaram",
        "Tadipatri",
        "Jehanabad",
        "Pakistan"
    )
}
