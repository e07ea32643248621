// Stand-in for Firebase Analytics, which the registry does not serve: it only records in the
// Android log whether collection is enabled.
package com.google.firebase.analytics

import android.content.Context
import android.util.Log

class FirebaseAnalytics private constructor() {

    fun setAnalyticsCollectionEnabled(enabled: Boolean) {
        Log.i("FirebaseAnalytics", "Analytics collection enabled: $enabled")
    }

    companion object {
        private val instance = FirebaseAnalytics()

        fun getInstance(context: Context): FirebaseAnalytics = instance
    }
}
