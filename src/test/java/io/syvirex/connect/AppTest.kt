/*
 * Base for the app's Robolectric tests: before each test it nulls the EnvironmentManager and
 * FirebaseRemoteConfig singletons by reflection and removes the Remote Config file property. Its
 * helpers then launch MainActivity, run the main looper, reach the activity's WebView and
 * JavaScript bridge, build a fake WebView request and make a URL resolvable by another app.
 */
package io.syvirex.connect

import android.app.Application
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Looper
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.time.Duration

/** Starts `MainActivity` as a device would, each test with fresh singletons and no Remote Config file. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {

    val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun resetSingletons() {
        // Setting each static field to null makes the next getInstance build a new object; the
        // names must match the classes' fields, or getDeclaredField throws NoSuchFieldException.
        for ((type, field) in listOf(EnvironmentManager::class.java to "INSTANCE", FirebaseRemoteConfig::class.java to "instance")) {
            type.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        }
        System.clearProperty(FirebaseRemoteConfig.FILE_PROPERTY)
    }

    /**
     * setup takes the activity through create, start, resume and visible; idling afterwards runs
     * tasks posted meanwhile, such as Remote Config's activate, which completes on the main
     * thread.
     */
    fun launch(intent: Intent? = null): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { idle() }

    /**
     * A zero duration runs only what is already due; a longer one advances the fake clock and runs
     * delayed posts up to it.
     */
    fun idle(duration: Duration = Duration.ZERO) = shadowOf(Looper.getMainLooper()).idleFor(duration)

    fun MainActivity.webView(): WebView = findViewById(R.id.webView)!!

    /**
     * A main-frame GET with a gesture and no redirect, the shape of request that
     * shouldOverrideUrlLoading and onReceivedError receive from a page.
     */
    fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /** Lets another app take VIEW intents for the URL. */
    fun resolvable(url: String) = shadowOf(app.packageManager).addResolveInfoForIntent(
        Intent(Intent.ACTION_VIEW, Uri.parse(url)),
        ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "other.app"; name = "Viewer" } })

    fun MainActivity.bridge() = shadowOf(webView()).getJavascriptInterface("AndroidBridge") as MainActivity.AndroidBridge
}
