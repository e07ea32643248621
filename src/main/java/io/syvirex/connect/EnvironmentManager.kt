/*
 * Records which of two server environments the app uses and maps it to a base URL. The choice is
 * stored as the enum name in private SharedPreferences. One process-wide instance, built from the
 * application context, serves every caller. Reads fall back to PRODUCTION when nothing usable is
 * stored. Writes use apply, so the next read sees them at once.
 */
package io.syvirex.connect

import android.content.Context
import android.content.SharedPreferences

class EnvironmentManager private constructor(private val context: Context) {

    companion object {
        private const val PREFS_NAME = "environment_prefs"

        @Volatile
        private var INSTANCE: EnvironmentManager? = null

        fun getInstance(context: Context): EnvironmentManager {
            // The volatile field and the second null check inside the lock mean racing threads
            // create only one instance.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: EnvironmentManager(context.applicationContext).also { INSTANCE = it }
            }
        }

    }

    enum class Environment(val displayName: String, val baseUrl: String) {
        PRODUCTION("Production", "https://app.example/?mobile=1"),
        DEVELOPMENT("Development", "https://dev.app.example/?mobile=1");
    }

    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    private val KEY_ENVIRONMENT = "current_environment"

    fun getCurrentEnvironment(): Environment {
        // The default covers a missing key, and the elvis covers a stored null.
        val envName = prefs.getString(KEY_ENVIRONMENT, Environment.PRODUCTION.name) ?: Environment.PRODUCTION.name
        return try {
            // A stored name that is no longer a constant makes valueOf throw, and that case maps
            // to PRODUCTION.
            Environment.valueOf(envName)
        } catch (e: IllegalArgumentException) {
            Environment.PRODUCTION
        }
    }

    fun setCurrentEnvironment(value: Environment) {
        prefs.edit().putString(KEY_ENVIRONMENT, value.name).apply()
    }

    fun switchEnvironment(): Environment {
        val current = getCurrentEnvironment()
        val newEnv = when (current) {
            Environment.PRODUCTION -> Environment.DEVELOPMENT
            Environment.DEVELOPMENT -> Environment.PRODUCTION
        }
        setCurrentEnvironment(newEnv)
        // Because apply updates the in-memory values at once, this re-read returns newEnv.
        return getCurrentEnvironment()
    }

    fun setEnvironment(environment: Environment) {
        setCurrentEnvironment(environment)
    }

    fun getCurrentUrl(): String = getCurrentEnvironment().baseUrl
}
