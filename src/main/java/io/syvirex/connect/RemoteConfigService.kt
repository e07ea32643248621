/*
 * Reads the minimum supported Android version from Firebase Remote Config under one key. The plain
 * overload returns the currently active value without fetching. The activity overload fetches with
 * a 7200-second cache limit, activates, and reports through a Maybe. That Maybe succeeds only with
 * a positive value. It completes empty when the fetch fails or the value is zero or less.
 */
package io.syvirex.connect

import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import io.reactivex.Maybe

class RemoteConfigService {

    companion object {
        private const val MIN_VERSION_KEY = "min_version_android"
    }

    private val fireBaseRemoteConfig: FirebaseRemoteConfig = FirebaseRemoteConfig.getInstance()

    private fun activateDebugMode() {
        val configSettings = FirebaseRemoteConfigSettings.Builder()
            .setMinimumFetchIntervalInSeconds(0)
            .build()
        // This runs asynchronously, and its result is not awaited.
        fireBaseRemoteConfig.setConfigSettingsAsync(configSettings)
    }

    fun minVersion(): Long {
        // When the key has no value, getLong returns 0.
        return fireBaseRemoteConfig.getLong(MIN_VERSION_KEY)
    }

    fun minVersion(activity: MainActivity): Maybe<Long> {
        return Maybe.create { emitter ->
            fireBaseRemoteConfig.fetch(7200).addOnCompleteListener(activity) { task ->
                if (task.isSuccessful) {
                    // The fetched values are read once they are active.
                    fireBaseRemoteConfig.activate().addOnCompleteListener(activity) {
                        val minVersion = fireBaseRemoteConfig.getLong(MIN_VERSION_KEY)
                        // A zero means the key is absent, so it is treated as no version
                        // requirement.
                        if(minVersion > 0) {
                            emitter.onSuccess(minVersion)
                        } else {
                            emitter.onComplete()
                        }
                    }
                } else {
                    emitter.onComplete()
                }
            }
        }
    }


}
