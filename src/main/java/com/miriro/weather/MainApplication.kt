/*
 * This application subclass stores itself in a companion object so that code without a Context can
 * still reach the application context and resources.
 */
package com.miriro.weather

import android.content.Context
import android.content.res.Resources
import android.util.Log

import androidx.multidex.MultiDexApplication

class MainApplication : MultiDexApplication() {
  private val tag: String = "MainApplication"
  private val errorLogger: ((String) -> Int) = { x: String -> Log.e(tag, x) }
  private val debugLogger: ((String) -> Int) = { x: String -> Log.d(tag, x) }

  init {
    // The instance is set in the constructor, so it is available before any component's onCreate
    // runs.
    instance = this
  }

  companion object {
    var instance: MainApplication? = null
      private set
    val appContext: Context
      get() = (instance as MainApplication).applicationContext
    val appResources: Resources
      get() = (instance as MainApplication).resources
  }
}
