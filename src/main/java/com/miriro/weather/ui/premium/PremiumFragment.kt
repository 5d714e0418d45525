/*
 * Shows the premium offer screen, fills its price text from the shared billing state, and wires
 * the try and close buttons to ButtonClickListener kinds 0 and 1. ButtonClickListener calls back
 * into openWeatherScreen and reads analytics and billingState from this fragment.
 */
package com.miriro.weather.ui.premium

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import app.billing.Analytics
import app.billing.BillingUtils
import com.miriro.weather.R

class PremiumFragment : Fragment() {
    private val logTag = "PremiumFragment"
    private val logError = { message: String, error: Throwable -> Log.e(logTag, message, error) }
    private val logInfo = { message: String -> Log.i(logTag, message) }
    /**
     * analytics and billingState refer to the Analytics and BillingUtils objects themselves, so
     * every fragment instance and listener works with the same state.
     */
    val analytics: Analytics = Analytics
    val billingState: BillingUtils = BillingUtils

    companion object {
        const val NO_FLAGS = 0
    }

    /**
     * Both button kinds reach this method; it navigates to weather_screen and then logs
     * main_screen_opened.
     */
    fun openWeatherScreen() {
        findNavController().navigate(R.id.weather_screen)
        analytics.logEvent2("main_screen_opened", "")
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_premium, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val tryPremiumButton = view.findViewById<Button>(R.id.try_premium_button)

        val closeButton = view.findViewById<View>(R.id.close_button)

        val descriptionText = view.findViewById<TextView>(R.id.premium_price_description)

        // Fallback price shown until the subscription details are loaded
        var priceText: String = "\$4.99"
        if (billingState.skuDetails != null) {
            priceText = billingState.skuDetails!!.price
        }
        // sub_disclaimer_text is used as a format string, with priceText as its argument.
        descriptionText.text = String.format(getString(R.string.sub_disclaimer_text), priceText)

        tryPremiumButton.setOnClickListener(ButtonClickListener(0, this))
        closeButton.setOnClickListener(ButtonClickListener(1, this))
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }


}
