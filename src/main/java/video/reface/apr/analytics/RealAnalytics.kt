/*
 * Sends each analytics event and user property to several tracking services at once: Firebase
 * Analytics, Amplitude, Intercom and Mixpanel, plus AppsFlyer for events that carry parameters.
 * The constructor obtains every client up front, so one instance holds all of them for its
 * lifetime. The typed subscription methods only build a fixed event name and parameter set and
 * pass it to logEvent. Subclasses such as FakePurchaseAnalytics reuse logEvent while overriding
 * those typed methods.
 */
package video.reface.apr.analytics

import android.app.Application
import android.content.Context

import androidx.core.os.bundleOf

import com.amplitude.api.Amplitude
import com.amplitude.api.AmplitudeClient
import com.appsflyer.AppsFlyerLib
import com.google.firebase.analytics.FirebaseAnalytics
import com.mixpanel.android.mpmetrics.MixpanelAPI

import io.intercom.android.sdk.Intercom
import io.intercom.android.sdk.UserAttributes

import org.json.JSONObject

open class RealAnalytics(context: Context) : Analytics {

    private var context: Context
    private var firebaseAnalytics: FirebaseAnalytics
    private var mixpanel: MixpanelAPI
    private val amplitude: AmplitudeClient
    private val intercom: Intercom
    private val appsflyer: AppsFlyerLib

    init {
        this.context = context
        firebaseAnalytics = FirebaseAnalytics.getInstance(context)
        mixpanel =
            MixpanelAPI.getInstance(this.context, "YOUR_MIXPANEL_TOKEN")
        amplitude = Amplitude.getInstance()
            .initialize(this.context, "YOUR_AMPLITUDE_API_KEY")
            .enableForegroundTracking(this.context.applicationContext as Application)
        intercom = Intercom.client()
        appsflyer = AppsFlyerLib.getInstance()
    }

    /**
     * The parameterless form reaches four services; AppsFlyer is only called by the overload with
     * parameters.
     */
    override fun logEvent(name: String) {
        firebaseAnalytics.logEvent(name, null)
        amplitude.logEvent(name)
        intercom.logEvent(name)
        mixpanel.track(name)
    }

    /**
     * Each pair becomes one parameter; for a repeated key, the later pair wins both in the map and
     * in the Firebase bundle.
     */
    override fun logEvent(name: String, vararg params: Pair<String, Any?>) {
        val map = mapOf(*params)
        firebaseAnalytics.logEvent(name, bundleOf(*params))
        amplitude.logEvent(name, JSONObject(map))
        intercom.logEvent(name, map)
        appsflyer.trackEvent(context, name, map)
        mixpanel.track(name, JSONObject(map))
    }

    /**
     * The price is sent as revenue, with the currency always fixed to USD.
     */
    override fun logStartTrial(sku: String, price: Double, previousScreen: String, screenType: String) {
        logEvent(
            "subscribe_start_trial",
            "product_id" to sku,
            "previous_screen" to previousScreen,
            "screen_type" to screenType,
            "revenue" to price,
            "currency" to "USD"
        )
    }

    override fun logSubscribeOnboarding(sku: String, screenType: String) {
        logEvent(
            "subscribe_onboarding",
            "screen_type" to screenType,
            "product_id" to sku
        )
    }

    override fun logSubscribeSuccess(
        sku: String,
        price: Double,
        previousScreen: String,
        screenType: String
    ) {
        logEvent(
            "subscribe_success",
            "product_id" to sku,
            "previous_screen" to previousScreen,
            "screen_type" to screenType,
            "revenue" to price,
            "currency" to "USD"
        )
    }

    /**
     * Sets one string property per call on every user-profile service except AppsFlyer; Mixpanel
     * receives it through its people profile.
     */
    override fun setUserProperty(key: String, value: String) {
        firebaseAnalytics.setUserProperty(key, value)
        amplitude.setUserProperties(JSONObject(mapOf(key to value)))
        intercom.updateUser(UserAttributes.Builder().withCustomAttribute(key, value).build())
        mixpanel.people.set(JSONObject(mapOf(key to value)))
    }
}
