package com.miriro.weather

import android.widget.Button
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/**
 * The start command (./start): runs the app as a user does, under Robolectric, against the
 * weather server stand-in, and reports each screen's visible texts with a screenshot in
 * app/target/screens/. Not a test: surefire runs it only when asked by name.
 */
@RunWith(RobolectricTestRunner::class)
class AppLauncher {
    private val screens = File("target/screens")

    private fun report(step: String, activity: MainActivity) {
        AppHost.settle(1000)
        val file = File(screens, "$step.png")
        AppHost.screenshot(activity, file)
        println("== $step (${file.absolutePath})")
        AppHost.visibleTexts(activity).forEach { println("   $it") }
    }

    @Test
    fun start() {
        AppHost.startServer()
        try {
            AppHost.boot()
            val first = AppHost.launch().get()
            report("1-first-launch", first)

            first.findViewById<Button>(R.id.allowLocationButton).performClick()
            AppHost.grantLocation(first)
            report("2-after-allowing-location", first)

            first.findViewById<Button>(R.id.close_button)?.performClick()
            AppHost.locationFix(51.5074, -0.1278)
            AppHost.settle(5000) { first.findViewById<android.widget.TextView>(R.id.currentWeatherTxt)?.text?.isNotEmpty() == true }
            report("3-weather-at-the-location", first)

            AppHost.boot()
            val next = AppHost.launch().get()
            AppHost.settle(5000)
            report("4-next-launch", next)
        } finally {
            AppHost.stopServer()
        }
    }
}
