/*
 * Typed properties over one private SharedPreferences file. Each property reads with a fixed
 * default and writes with apply, so a read right after a set already sees the new value in memory.
 * changes turns the file's change listener into an Observable of keys, for code that reacts to
 * edits.
 */
package video.reface.apr

import android.content.Context
import android.content.SharedPreferences
import io.reactivex.Observable

class Prefs(context: Context) {

    private val prefs = context.getSharedPreferences("reface", Context.MODE_PRIVATE)

    /**
     * "" until the user has a face.
     */
    var selectedFaceId: String
        get() = prefs.getString(SELECTED_FACE_ID, "")!!
        set(value) = prefs.edit().putString(SELECTED_FACE_ID, value).apply()

    var legalAgreed: Boolean
        get() = prefs.getBoolean("legal_agreed", false)
        set(value) = prefs.edit().putBoolean("legal_agreed", value).apply()

    /**
     * The default is true, so a fresh install shows onboarding until something stores false.
     */
    var shouldShowOnboarding: Boolean
        get() = prefs.getBoolean("should_show_onboarding", true)
        set(value) = prefs.edit().putBoolean("should_show_onboarding", value).apply()

    /**
     * Unlike the other strings, this one may be null; storing null removes the key, and the getter
     * then gives null again.
     */
    var instanceId: String?
        get() = prefs.getString("instance_id", null)
        set(value) = prefs.edit().putString("instance_id", value).apply()

    var promoSavedCount: Int
        get() = prefs.getInt("promo_saved_count", 0)
        set(value) = prefs.edit().putInt("promo_saved_count", value).apply()

    /**
     * Past searches as JSON lists; null before the first search.
     */
    var searchHistory: String?
        get() = prefs.getString("search_history", null)
        set(value) = prefs.edit().putString("search_history", value).apply()

    var tenorSearchHistory: String?
        get() = prefs.getString("tenor_search_history", null)
        set(value) = prefs.edit().putString("tenor_search_history", value).apply()

    /**
     * Emits the key of each changed preference (on the main thread) while subscribed.
     */
    fun changes(): Observable<String> = Observable.create { emitter ->
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key != null) emitter.onNext(key)
        }
        // SharedPreferences holds its listeners weakly; the cancellable below captures this one,
        // which keeps it reachable while subscribed and unregisters it on dispose.
        prefs.registerOnSharedPreferenceChangeListener(listener)
        emitter.setCancellable { prefs.unregisterOnSharedPreferenceChangeListener(listener) }
    }

    companion object {
        /**
         * This is the only key exposed, so a changes() subscriber can match it; the other keys are
         * private literals.
         */
        const val SELECTED_FACE_ID = "selected_face_id"
    }
}
