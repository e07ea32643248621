// Stand-in for the Firebase Remote Config client, which the registry does not serve. Its server is
// replaced by a local properties file, named by the system property "remoteconfig.file".
package com.google.firebase.remoteconfig

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskExecutors
import com.google.android.gms.tasks.Tasks
import java.io.File
import java.io.IOException
import java.util.Properties

class FirebaseRemoteConfig private constructor() {

    private var fetched: Properties? = null
    private var fetchedAt = 0L
    private var active = Properties()

    fun setConfigSettingsAsync(settings: FirebaseRemoteConfigSettings): Task<Void> = Tasks.forResult(null)

    /** Reads the file, unless values fetched less than the given seconds ago are kept. */
    fun fetch(minimumFetchIntervalInSeconds: Long): Task<Void> {
        val now = System.currentTimeMillis()
        if (fetched != null && now - fetchedAt < minimumFetchIntervalInSeconds * 1000) {
            return Tasks.forResult(null)
        }
        val path = System.getProperty(FILE_PROPERTY)
            ?: return Tasks.forException(IllegalStateException("$FILE_PROPERTY is not set"))
        return try {
            fetched = File(path).inputStream().use { Properties().apply { load(it) } }
            fetchedAt = now
            Tasks.forResult(null)
        } catch (e: IOException) {
            Tasks.forException(e)
        }
    }

    /** Makes the fetched values active; like the client's, this completes later, on the main thread. */
    fun activate(): Task<Boolean> = Tasks.call(TaskExecutors.MAIN_THREAD) {
        val values = fetched
        if (values == null || values === active) false else { active = values; true }
    }

    /** The active value of the key, 0 where there is none. */
    fun getLong(key: String): Long = active.getProperty(key)?.trim()?.toLongOrNull() ?: 0L

    companion object {
        const val FILE_PROPERTY = "remoteconfig.file"

        private var instance: FirebaseRemoteConfig? = null

        fun getInstance(): FirebaseRemoteConfig = instance ?: FirebaseRemoteConfig().also { instance = it }
    }
}
