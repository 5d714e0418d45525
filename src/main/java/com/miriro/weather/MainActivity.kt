/*
 * Sets up and runs the app's single activity. onCreate attaches shared singletons (location
 * helper, ad manager, billing manager, remote config, model) to this activity and inflates the
 * layout. It then either opens the weather screen with ads for a returning user or logs
 * first-launch analytics for onboarding. Lifecycle callbacks keep model.ready and the inactivity
 * timer in step with whether the activity is in the foreground. The permission callback marks
 * onboarding done and routes by model.loaded, so navController must already be set by onCreate.
 */
package com.miriro.weather

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.StrictMode
import android.util.Log
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.ConfigurationCompat
import androidx.navigation.NavController
import androidx.navigation.findNavController

import app.weather.RemoteConfigListener
import app.billing.AdManager
import app.billing.Analytics
import app.billing.WeatherPrefs
import app.billing.BillingSetupListener
import app.billing.BillingUtils
import app.billing.ShowInterstitialTask
import app.billing.SessionState
import app.billing.LocationHelper
import app.weather.core.managers.StartupJob
import app.weather.core.managers.StartupRoutine
import app.weather.model.WeatherModel
import app.weather.model.Settings

import com.android.billingclient.api.BillingClient
import com.google.android.gms.location.LocationServices
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonConfiguration

class MainActivity : AppCompatActivity() {
  private val logTag: String = "MainActivity"
  val errorLogger: ((String, Throwable) -> Int) = { x: String, y: Throwable -> Log.e(logTag, x, y) }
  private val infoLogger: ((String) -> Int) = { x: String -> Log.i(logTag, x) }
  val analytics: Analytics = Analytics
  /**
   * The shared ad manager is pointed at this activity when the activity is constructed, before
   * onCreate runs.
   */
  val adManager: AdManager = AdManager.instance.apply { activity = this@MainActivity }
  private val prefs: WeatherPrefs = WeatherPrefs.instance
  var remoteConfig: FirebaseRemoteConfig = FirebaseRemoteConfig.getInstance()
  lateinit var model: WeatherModel
  var inactivityTimer: SessionState = SessionState.INSTANCE
  private var locationTracker: LocationHelper = LocationHelper
  private var billingManager: BillingUtils = BillingUtils
  lateinit var navController: NavController

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setTheme(R.style.AppTheme)

    model = WeatherModel.DEFAULT
    model.let {
      ConfigurationCompat.getLocales(resources.configuration).let { locales ->
        if (locales.size() > 0)
          // Only the first configured locale is used; with an empty list the model keeps the
          // locale it already had.
          it.locale = locales[0]
      }

      locationTracker.let {
        it.activity = this
        it.fusedClient = LocationServices.getFusedLocationProviderClient(this)
      }

      StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.Builder().permitAll().build())

      analytics.initialize2(this)

      FirebaseDynamicLinks.getInstance().getDynamicLink(intent)

      // Remote config: apply settings and bundled defaults, read the current values, then fetch and activate
      val configSettings = FirebaseRemoteConfigSettings.Builder().setMinimumFetchIntervalInSeconds(10).build()
      remoteConfig.let { config ->
        config.setConfigSettingsAsync(configSettings)
        config.setDefaultsAsync(R.xml.remote_config_defaults)
        adManager.let {
          it.interstitialEnabled = config.getBoolean("show_interstitial")
          // The remote value is in seconds and is converted to milliseconds after toInt, e.g. 30
          // becomes 30000.
          it.interstitialIntervalMs = config.getLong("interstitial_interval").toInt() * 1000
        }
        // model.loaded mirrors the subscription flag; onRequestPermissionsResult uses it to pick
        // the premium screen over the weather screen.
        model.loaded = config.getBoolean("subscription_available")

        // The activity-scoped overload ties the completion listener to this activity's lifecycle.
        config.fetchAndActivate().addOnCompleteListener(this, RemoteConfigListener<Boolean>(this))
      }

      setContentView(R.layout.activity_main)
      billingManager.let { billingManager ->
        billingManager.context = this
        // billingManager serves as both the purchase listener and, through BillingSetupListener,
        // the target of the connection callback.
        billingManager.billingClient = BillingClient.newBuilder(this)
            .setListener(billingManager)
            .enablePendingPurchases()
            .build()
        billingManager.billingClient?.startConnection(BillingSetupListener(billingManager, this))
      }
      // This has to follow setContentView, because the nav host fragment exists only once the
      // layout is inflated.
      navController = findNavController(R.id.nav_host_fragment)
      model.ready = true
      // When getNa() is true the banner is hidden and the ad manager is never initialised.
      if (prefs.getNa()) {
        adManager.hideBanner()
      } else {
        adManager.init()
      }
      if (prefs.prefs.getBoolean("onboarding_completed", false)) {
        navController.navigate(R.id.weather_screen)
        locationTracker.requestLocation()
        adManager.showBanner()
        // The interstitial attempt runs on the main thread 3000 ms after startup.
        Handler().postDelayed(ShowInterstitialTask(adManager), 3000)
      } else {
          val listSize = ConfigurationCompat.getLocales(resources.configuration).size()
          var index = 0
          // One user_country event is logged per configured locale, e.g. two locales give two
          // events.
          while(index < listSize){
              analytics.logEvent2("user_country", ConfigurationCompat.getLocales(resources.configuration)[index].country)
              index++
          }

          analytics.logEvent2("user_locales", ConfigurationCompat.getLocales(resources.configuration).toString())

          analytics.logEvent2("tutorial_1st_screen", "")
      }
    }

    // If restoring fails, the error is swallowed and Settings.DEFAULT keeps whatever value it
    // already had.
    try {
      // A null stored string leaves Settings.DEFAULT untouched.
      prefs.getSettings()?.let {
        Settings.DEFAULT = Json(JsonConfiguration.Stable).parse(Settings.serializer(), it)
      }
    } catch (e: Exception) {
      println("cannot restore settings")
    }

    StartupJob().start()
    StartupRoutine().run()
  }

  override fun onDestroy() {
    super.onDestroy()
    inactivityTimer.stop()
  }

  override fun onPause() {
    infoLogger("onPause")
    super.onPause()
    // Paired with onResume, which sets ready back to true and restarts the timer.
    model.ready = false
    inactivityTimer.stop()
  }

  override fun onResume() {
    super.onResume()
    inactivityTimer.start()
    model.ready = true
  }

  override fun onStart() {
    super.onStart()
    // The banner is re-shown on every start, but only once onboarding is complete.
    if (prefs.prefs.getBoolean("onboarding_completed", false)) adManager.showBanner()
  }

  override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
    // permissions and grantResults are parallel arrays indexed by i; permissions other than the
    // two location ones are ignored.
    for (i in permissions.indices) {
      val granted = grantResults[i] == PackageManager.PERMISSION_GRANTED
      when (permissions[i]) {
        Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION ->
          if (granted) {
            locationTracker.requestLocation()
            analytics.logEvent2("location_granted", "")
          } else {
            analytics.logEvent2("location_not_granted", "")
          }
      }
    }
    // Onboarding is marked complete whether or not location was granted, so the next onCreate
    // takes the returning-user path.
    val editor = prefs.prefs.edit()
    editor.putBoolean("onboarding_completed", true)
    editor.apply()
    editor.commit()
    if (model.loaded){
      navController.navigate(R.id.premium_screen)
    }else{
      navController.navigate(R.id.weather_screen)
    }
  }

  /**
   * The View parameter lets this serve as a click handler; it navigates to the locations screen
   * and logs the tap.
   */
  fun showLocations(view: View?) {
    navController.navigate(R.id.locations_screen)
    analytics.logEvent2("location_picker_tapped", "")
  }

  fun showWeather(view: View?) {
    navController.navigate(R.id.weather_screen)
    adManager.showInterstitial()
    analytics.logEvent2("main_screen_opened", "")
  }
}
