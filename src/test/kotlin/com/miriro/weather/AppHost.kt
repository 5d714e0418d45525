package com.miriro.weather

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.startup.InitializationProvider
import org.robolectric.RuntimeEnvironment
import app.billing.AdManager
import app.billing.BillingUtils
import app.billing.LocationHelper
import app.weather.model.Settings
import app.weather.model.WeatherModel
import com.appodeal.ads.Appodeal
import com.facebook.internal.FacebookInitProvider
import com.google.firebase.FirebaseApp
import com.google.firebase.provider.FirebaseInitProvider
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonConfiguration
import weatherserver.WeatherServer
import java.io.File
import java.time.Duration

/**
 * The host's part of running the app under Robolectric, as Android does it on a device: the
 * manifest's providers installed, permissions answered, location fixes fed to LocationManager;
 * plus the weather server stand-in, and what a user sees of a screen.
 */
object AppHost {
    private var server: WeatherServer? = null

    val defaultData: String get() = File(System.getProperty("weather.data") ?: "../stubs/weather-data.json").readText()

    fun startServer(data: String = defaultData) {
        stopServer()
        server = WeatherServer(data).start()
    }

    fun stopServer() {
        server?.stop()
        server = null
    }

    /** A fresh install: no process state left from an earlier run, the providers started. */
    fun boot() {
        resetProcess()
        // Android's package manager names the default process after the package.
        RuntimeEnvironment.getApplication().applicationInfo.processName = "com.miriro.weather"
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.miriro.weather.androidx-startup")
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "com.miriro.weather.firebaseinitprovider")
        Robolectric.setupContentProvider(FacebookInitProvider::class.java, "com.miriro.weather.FacebookInitProvider")
    }

    /** What an earlier run left: onboarding done, and the home location if one was found. */
    fun onboarded(home: app.weather.model.Location? = null) {
        val editor = app.billing.WeatherPrefs.instance.prefs.edit().putBoolean("onboarding_completed", true)
        if (home != null) {
            editor.putString("last_known_location", Json(JsonConfiguration.Stable).stringify(app.weather.model.Location.serializer(), home))
        }
        editor.commit()
    }

    fun place(name: String, country: String, lat: Double = 0.0, lng: Double = 0.0) =
        app.weather.model.Location(name, country).apply {
            this.lat = lat
            this.lng = lng
        }

    /** The fragment the navigation host shows. */
    fun screen(activity: MainActivity): androidx.fragment.app.Fragment =
        activity.supportFragmentManager.fragments[0].childFragmentManager.fragments.first { it.isVisible }

    fun launch(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup().also { settle(300) }

    /** Lets time pass on the main looper and for background work, until done() or timeoutMs of looper time (real time passes at least as long). */
    fun settle(timeoutMs: Long = 3000, done: () -> Boolean = { false }) {
        var idled = 0L
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25))
            idled += 25
            if (done()) return
            Thread.sleep(25)
        } while (idled < timeoutMs)
    }

    /** The user allows the location permissions in the system dialog. */
    fun grantLocation(activity: Activity) {
        val permissions = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(activity.application).grantPermissions(*permissions)
        activity.onRequestPermissionsResult(2, permissions, intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED))
    }

    /** A GPS fix as the device's LocationManager reports it. */
    fun locationFix(lat: Double, lng: Double) {
        val context: Context = RuntimeEnvironment.getApplication()
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        shadowOf(manager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat
            longitude = lng
            time = System.currentTimeMillis()
        })
    }

    fun visibleTexts(activity: Activity): List<String> {
        val texts = ArrayList<String>()
        fun walk(view: View) {
            if (!view.isShown) return
            if (view is TextView && view.text.isNotBlank()) texts.add(view.text.toString())
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        walk(activity.window.decorView)
        return texts
    }

    fun screenshot(activity: Activity, file: File) {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** Objects live as long as the process; a new process starts with none of their state. */
    private fun resetProcess() {
        FirebaseApp.clearInstancesForTest()
        for (holder in listOf(com.amplitude.api.Amplitude::class.java, Class.forName("com.amplitude.api.DatabaseHelper"))) {
            (holder.getDeclaredField("instances").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        }
        app.billing.Analytics.initialized = false
        androidx.startup.AppInitializer::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, null)
        for (name in listOf("sDefaultInstance", "sDelegatedInstance")) {
            androidx.work.impl.WorkManagerImpl::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
        WeatherModel.DEFAULT.apply {
            ready = false; loaded = false; searching = false
            homeLocation = null; selectedLocation = null; selectedCondition = null; currentLocation = null
            forecast = null; dailyForecast = null
            locationConditions.clear(); failedLocations.clear(); locations.clear()
        }
        Settings.DEFAULT = Settings()
        LocationHelper::class.java.getDeclaredField("requestingLocation").apply { isAccessible = true }.set(LocationHelper, false)
        AdManager.instance.bannerHidden = false
        AdManager::class.java.getDeclaredField("lastInterstitialTime").apply { isAccessible = true }.set(AdManager.instance, 0L)
        Appodeal::class.java.getDeclaredField("initializedTypes").apply { isAccessible = true }.set(null, 0)
        Appodeal.bannerShown = false
        Appodeal.interstitialsShown = 0
        BillingUtils.skuDetails = null
        k.c.a.a.d.clearPurchases()
    }
}

/** Each test starts from a fresh install, with the weather server stand-in running. */
abstract class AppTest {
    @org.junit.Before
    fun startFresh() {
        AppHost.startServer()
        AppHost.boot()
    }

    @org.junit.After
    fun stopServer() = AppHost.stopServer()
}
