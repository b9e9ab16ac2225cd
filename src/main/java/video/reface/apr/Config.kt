/*
 * Exposes app settings from Firebase Remote Config, with defaults built in code for every key. The
 * constructor sets the fetch interval, registers the defaults and starts one fetch-and-activate.
 * It completes the fetched subject when that task ends. Each property reads the current value from
 * remoteConfig on every access, so values may change once activation lands. The two properties
 * holding objects store them as JSON and fall back to their defaults when parsing throws.
 */
package video.reface.apr

import android.content.Context
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.google.gson.Gson
import io.reactivex.subjects.CompletableSubject
import java.util.Locale
import video.reface.apr.util.sentryError

class Config(context: Context) {

    companion object {
        private val gson = Gson()
        /**
         * The two object defaults are also used as fallbacks by the parsing getters, so they live
         * here rather than only in the defaults map.
         */
        private val defaultOnboardingGif = StandaloneGif("02d191db-5801-4021-ba63-23c8352bc2ae", "1428cc3f-f5fe-481e-bd6f-f703c4c51a90")
        private val defaultFaceVersions = FaceVersions("v2", "v1", "v1")

        const val SWAP_ADS_INTERVAL = "swap_ads_interval"
        const val BUY_SCREEN_VIDEO = "buy_screen_video"
        const val BUY_SCREEN_TITLE_HINT = "buy_screen_title_hint"
        const val BUY_SCREEN_TITLE = "buy_screen_title"
        const val BUY_SCREEN_OPT_ONE = "buy_screen_option_one"
        const val BUY_SCREEN_OPT_TWO = "buy_screen_two"
        const val BUY_SCREEN_OPT_THREE = "buy_screen_three"
        const val BUY_SCREEN_BRO_BUTTON = "buy_screen_bro_button"
        const val BUY_SCREEN_SAVE_PERCENTS_TITLE = "buy_screen_save_percents_title"
        const val BUY_SCREEN_TYPE = "android_buy_screen_type"
        const val ADD_GIF_SCREEN_VIDEO = "android_add_gif_screen_video"
        const val ONBOARDING_SCREEN_GIF = "onboarding_screen_gif"
        const val COUNTRY = "android_country"
        const val FACE_VERSIONS = "android_face_versions"
    }

    private val remoteConfig: FirebaseRemoteConfig

    /**
     * Completes once the first fetch task finishes, whether it succeeded or failed. Callers
     * waiting on it should not assume that remote values were applied.
     */
    val fetched: CompletableSubject = CompletableSubject.create()

    /**
     * Remote Config returns these values for keys with no fetched value. The object values are
     * stored as JSON so that the same Gson parse path serves both remote and default values.
     */
    private val defaults = mutableMapOf<String, Any>(
        SWAP_ADS_INTERVAL to 1L,
        BUY_SCREEN_VIDEO to "${BuildConfig.CDN_BASE}/data/inputs/bro-paw.mp4",
        BUY_SCREEN_TITLE_HINT to "Support us",
        BUY_SCREEN_TITLE to "Unlock premium features",
        BUY_SCREEN_OPT_ONE to "Upload your own GIFs",
        BUY_SCREEN_OPT_TWO to "Choose faces from gallery",
        BUY_SCREEN_OPT_THREE to "No ads, no watermark",
        BUY_SCREEN_SAVE_PERCENTS_TITLE to "Save 50%",
        BUY_SCREEN_BRO_BUTTON to "Become our BRO",
        BUY_SCREEN_TYPE to "monthly_annual",
        ADD_GIF_SCREEN_VIDEO to "${BuildConfig.CDN_BASE}/data/inputs/Background.mp4",
        ONBOARDING_SCREEN_GIF to gson.toJson(defaultOnboardingGif),
        COUNTRY to Locale.getDefault().country,
        FACE_VERSIONS to gson.toJson(defaultFaceVersions)
    )

    init {
        remoteConfig = FirebaseRemoteConfig.getInstance()

        // Release builds allow a fetch at most once per hour (3600 s). Other builds allow one
        // every 10 s, so remote changes can be tested quickly.
        val minimumFetchIntervalInSeconds = if (BuildConfig.BUILD_TYPE == "release") 3600L else 10L
        val configSettings = FirebaseRemoteConfigSettings.Builder()
            .setMinimumFetchIntervalInSeconds(minimumFetchIntervalInSeconds)
            .build()
        remoteConfig.setConfigSettingsAsync(configSettings)
        remoteConfig.setDefaultsAsync(defaults)

        // addOnCompleteListener fires on success and on failure alike, so fetched always completes
        // once this task ends.
        remoteConfig.fetchAndActivate().addOnCompleteListener { fetched.onComplete() }
    }

    val swapAdsInterval: Long
        get() = remoteConfig.getLong(SWAP_ADS_INTERVAL)

    val buyScreenVideo: String
        get() = remoteConfig.getString(BUY_SCREEN_VIDEO)

    val buyScreenTitleHint: String
        get() = remoteConfig.getString(BUY_SCREEN_TITLE_HINT)

    val buyScreenTitle: String
        get() = remoteConfig.getString(BUY_SCREEN_TITLE)

    val buyScreenOptOne: String
        get() = remoteConfig.getString(BUY_SCREEN_OPT_ONE)

    val buyScreenOptTwo: String
        get() = remoteConfig.getString(BUY_SCREEN_OPT_TWO)

    val buyScreenOptThree: String
        get() = remoteConfig.getString(BUY_SCREEN_OPT_THREE)

    val buyScreenBroButton: String
        get() = remoteConfig.getString(BUY_SCREEN_BRO_BUTTON)

    val buyScreenSavePercentsTitle: String
        get() = remoteConfig.getString(BUY_SCREEN_SAVE_PERCENTS_TITLE)

    val buyScreenType: String
        get() = remoteConfig.getString(BUY_SCREEN_TYPE)

    val addGifScreenVideo: String
        get() = remoteConfig.getString(ADD_GIF_SCREEN_VIDEO)

    /**
     * The value is parsed again on every read; no parsed object is cached.
     */
    val onboardingScreenGif: StandaloneGif
        get() {
            val remoteValue = remoteConfig.getString(ONBOARDING_SCREEN_GIF)
            return try {
                gson.fromJson(remoteValue, StandaloneGif::class.java)
            } catch (e: Throwable) {
                sentryError(javaClass.simpleName, "cannot parse remote config parameter $ONBOARDING_SCREEN_GIF", e)
                defaultOnboardingGif
            }
        }

    val country: String
        get() = remoteConfig.getString(COUNTRY)

    val faceVersions: FaceVersions
        get() {
            val remoteValue = remoteConfig.getString(FACE_VERSIONS)
            return try {
                gson.fromJson(remoteValue, FaceVersions::class.java)
            } catch (e: Throwable) {
                sentryError(javaClass.simpleName, "cannot parse remote config parameter $FACE_VERSIONS", e)
                defaultFaceVersions
            }
        }
}
