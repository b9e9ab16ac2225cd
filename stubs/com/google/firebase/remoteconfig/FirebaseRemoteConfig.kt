// Stand-in for Firebase Remote Config (com.google.firebase:firebase-config), because the registry
// does not serve it. There is no config server: values are the defaults set by the app, and
// fetchAndActivate completes at once with nothing new activated.
package com.google.firebase.remoteconfig

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseRemoteConfig private constructor() {

    @Volatile
    private var values: Map<String, String> = emptyMap()

    @Volatile
    var settings: FirebaseRemoteConfigSettings = FirebaseRemoteConfigSettings.Builder().build()
        private set

    fun setConfigSettingsAsync(settings: FirebaseRemoteConfigSettings): Task<Void?> {
        this.settings = settings
        return Tasks.forResult(null)
    }

    /**
     * Replaces all defaults. Values are kept as strings, as remote values are.
     */
    fun setDefaultsAsync(defaults: Map<String, Any>): Task<Void?> {
        values = defaults.mapValues { it.value.toString() }
        return Tasks.forResult(null)
    }

    /**
     * Completes with false: no fetched values were activated.
     */
    fun fetchAndActivate(): Task<Boolean> = Tasks.forResult(false)

    fun getString(key: String): String = values[key] ?: ""

    fun getLong(key: String): Long = values[key]?.toLongOrNull() ?: 0L

    companion object {
        private val instance = FirebaseRemoteConfig()

        @JvmStatic
        fun getInstance() = instance
    }
}
