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

import app.weather.core.ConfigFetchListener
import app.billing.AdManager
import app.weather.core.managers.Analytics
import app.weather.core.managers.AppPreferences
import app.weather.core.managers.BillingConnectionListener
import app.weather.core.managers.BillingManager
import app.weather.core.managers.DelayedAdTask
import app.weather.core.managers.InactivityTimer
import app.weather.core.managers.LocationTracker
import app.weather.core.managers.StartupJob
import app.weather.core.managers.StartupRoutine
import app.weather.core.model.AppModel
import app.weather.core.model.AppSettings

import com.android.billingclient.api.BillingClient
import com.google.android.gms.location.LocationServices
import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonConfiguration

class MainActivity : AppCompatActivity() {
  private val logTag: String = "MainActivity"
  private val errorLogger: ((String, Throwable) -> Int) = { x: String, y: Throwable -> Log.e(logTag, x, y) }
  private val infoLogger: ((String) -> Int) = { x: String -> Log.i(logTag, x) }
  private val analytics: Analytics = Analytics.instance
  private val adManager: AdManager = AdManager.instance.apply { activity = this@MainActivity }
  private val prefs: AppPreferences = AppPreferences.instance ?: AppPreferences().also { AppPreferences.instance = it }
  private var remoteConfig: FirebaseRemoteConfig = FirebaseRemoteConfig.getInstance()
  private lateinit var model: AppModel
  private var inactivityTimer: InactivityTimer = InactivityTimer.instance
  private var locationTracker: LocationTracker = LocationTracker.instance
  private var billingManager: BillingManager = BillingManager.instance
  private lateinit var navController: NavController

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setTheme(R.style.AppTheme)

    model = AppModel.instance
    model.let {
      ConfigurationCompat.getLocales(resources.configuration).let { locales ->
        if (locales.size() > 0)
          it.locale = locales[0]
      }

      locationTracker.let {
        it.context = this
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
          // These values are read before the fetch below completes, so they come from earlier
          // activated values or the bundled defaults, not from this fetch.
          it.interstitialEnabled = config.getBoolean("show_interstitial")
          // The config value is in seconds and is stored in milliseconds, so 30 becomes 30000. The
          // multiply is in Int, so values above 2147483 seconds wrap around.
          it.interstitialIntervalMs = config.getLong("interstitial_interval").toInt() * 1000
        }
        model.subscriptionAvailable = config.getBoolean("subscription_available")

        config.fetchAndActivate().addOnCompleteListener(this, ConfigFetchListener(this))
      }

      setContentView(R.layout.activity_main)
      billingManager.let { billingManager ->
        billingManager.context = this
        // The manager is registered as the purchase listener before the connection starts.
        billingManager.billingClient = BillingClient.newBuilder(this)
            .setListener(billingManager)
            .enablePendingPurchases()
            .build()
        billingManager.billingClient.startConnection(BillingConnectionListener(billingManager, this))
      }
      // The nav host fragment only exists after setContentView, so this lookup has to come after
      // it.
      navController = findNavController(R.id.nav_host_fragment)
      model.active = true
      if (prefs.isPremium()) {
        adManager.disableAds()
      } else {
        adManager.init()
      }
      // This flag is set only once a permission result arrives. Until then, every launch goes down
      // the tutorial path.
      if (prefs.getPref().getBoolean("onboarding_completed", false)) {
        navController.navigate(R.id.weather_screen)
        locationTracker.startUpdates()
        adManager.showBanner()
        // The interstitial task runs 3000 ms after the banner is requested.
        Handler().postDelayed(DelayedAdTask(adManager), 3000)
      } else {
          val repeat = 0
          val listSize = ConfigurationCompat.getLocales(resources.configuration).size()
          var index = repeat
          // Logs the country of every configured locale, starting from index 0.
          while(index < listSize){
              analytics.logEvent2("user_country", ConfigurationCompat.getLocales(resources.configuration)[index].country)
              index++
          }

          analytics.logEvent2("user_locales", ConfigurationCompat.getLocales(resources.configuration).toString())

          analytics.logEvent2("tutorial_1st_screen", "")
      }
    }

    // If restoring fails, the error is swallowed and AppSettings.web keeps whatever value it
    // already had.
    try {
      prefs.getSettings()?.let {
        AppSettings.web = Json(JsonConfiguration.Stable).parse(AppSettings.serializer(), it)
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
    // Pairs with onResume, so the inactivity timer only runs while the activity is in the
    // foreground.
    model.active = false
    inactivityTimer.stop()
  }

  override fun onResume() {
    super.onResume()
    inactivityTimer.start()
    model.active = true
  }

  override fun onStart() {
    super.onStart()
    if (prefs.getPref().getBoolean("onboarding_completed", false)) adManager.showBanner()
  }

  override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
    for (i in permissions.indices) {
      // grantResults lines up with permissions by index.
      val granted = grantResults[i] == PackageManager.PERMISSION_GRANTED
      when (permissions[i]) {
        Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION ->
          if (granted) {
            locationTracker.startUpdates()
            analytics.logEvent2("location_granted", "")
          } else {
            analytics.logEvent2("location_not_granted", "")
          }
      }
    }
    // Onboarding is marked complete whether the location permission was granted or denied.
    val editor = prefs.getPref().edit()
    editor.putBoolean("onboarding_completed", true)
    editor.apply()
    editor.commit()
    // Uses the subscription flag read from config in onCreate.
    if (model.subscriptionAvailable){
      navController.navigate(R.id.premium_screen)
    }else{
      navController.navigate(R.id.weather_screen)
    }
  }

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
