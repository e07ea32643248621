/*
 * Checks MainActivity's startup and teardown under Robolectric: the first URL it loads, with
 * JavaScript, DOM storage and the AndroidBridge interface; the splash that hides on a finished
 * page or at full progress; the update screen driven by min_version_android from a Remote Config
 * file; and, on destroy, the network receiver being unregistered and the WebView cache cleared.
 * Each test starts through AppTest.launch, so any Remote Config file must be written before launch
 * for the activity to read it.
 */
package io.syvirex.connect

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import unnamed.NetworkStateReceiver
import java.io.File

class AppLifecycleTest : AppTest() {

    /**
     * Writes the text as a properties file and names it in the system property that
     * FirebaseRemoteConfig.fetch reads; AppTest clears that property before every test, so without
     * a call here fetch returns a failed task.
     */
    private fun remoteConfig(text: String) {
        val file = File.createTempFile("remote_config", ".properties").apply { writeText(text); deleteOnExit() }
        System.setProperty(FirebaseRemoteConfig.FILE_PROPERTY, file.path)
    }

    @Test
    fun startLoadsTheEnvironmentAndHidesTheSplashOncePageFinishes() {
        val activity = launch().get()
        val webView = activity.webView()
        val splash = activity.findViewById<View>(R.id.splashGroup)!!
        assertEquals("https://app.example/?mobile=1", shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled && webView.settings.domStorageEnabled)
        assertTrue(shadowOf(webView).getJavascriptInterface("AndroidBridge") is MainActivity.AndroidBridge)
        assertEquals(View.VISIBLE, splash.visibility)

        // Calls the client's onPageFinished directly, since Robolectric's WebView only records the
        // URL and fires no page callbacks itself.
        shadowOf(webView).webViewClient.onPageFinished(webView, "https://app.example/?mobile=1")
        assertEquals(View.GONE, splash.visibility)
    }

    @Test
    fun splashHidesAtFullProgressOnly() {
        val activity = launch().get()
        val splash = activity.findViewById<View>(R.id.splashGroup)!!
        val chrome = shadowOf(activity.webView()).webChromeClient
        // 60 is below full progress, so the splash must stay; only 100 hides it.
        chrome.onProgressChanged(activity.webView(), 60)
        assertEquals(View.VISIBLE, splash.visibility)
        chrome.onProgressChanged(activity.webView(), 100)
        assertEquals(View.GONE, splash.visibility)
    }

    @Test
    fun minimumAboveThisVersionShowsTheUpdateScreenThatOpensTheStore() {
        // 68 is one above the 67 that the next test treats as this app's version, so the update
        // screen takes over the no-internet views.
        remoteConfig("min_version_android=68")
        val activity = launch().get()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.noInternetGroup)!!.visibility)
        assertEquals(R.drawable.ic_update, shadowOf(activity.findViewById<ImageView>(R.id.noInternetLogo)!!.drawable).createdFromResId)
        assertEquals(activity.getString(R.string.time_to_update), activity.findViewById<TextView>(R.id.noInternetTitle)!!.text)
        assertEquals(activity.getString(R.string.time_to_update_desc), activity.findViewById<TextView>(R.id.noInternetDesc)!!.text)

        val button = activity.findViewById<View>(R.id.noInternetClick)!!
        button.performClick()
        // Robolectric records the intent without checking that anything can handle it, so the
        // first click yields the market: URI for this package.
        assertEquals("market://details?id=io.syvirex.connect", shadowOf(app).nextStartedActivity.dataString)

        // No market app: the Play Store page instead
        val page = "https://play.google.com/store/apps/details?id=io.syvirex.connect"
        // With activity checks on, starting an intent that nothing resolves fails, so the market:
        // URI has no handler and only the Play Store page registered next does.
        shadowOf(app).checkActivities(true)
        resolvable(page)
        button.performClick()
        assertEquals(page, shadowOf(app).nextStartedActivity.dataString)
    }

    @Test
    fun minimumOfThisVersionChangesNothing() {
        remoteConfig("min_version_android=67")
        val activity = launch().get()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.noInternetGroup)!!.visibility)
        shadowOf(activity.webView()).webViewClient.onPageFinished(activity.webView(), "https://app.example/?mobile=1")
        assertEquals(View.GONE, activity.findViewById<View>(R.id.splashGroup)!!.visibility)
    }

    @Test
    fun closeUnregistersTheReceiverAndClearsTheCache() {
        val controller = launch()
        val webView = controller.get().webView()
        // A local function so the receiver list is read again after destroy.
        fun registered() = shadowOf(app).registeredReceivers.any { it.broadcastReceiver is NetworkStateReceiver }
        assertTrue(registered())
        controller.destroy()
        assertFalse(registered())
        assertTrue(shadowOf(webView).wasClearCacheCalled())
    }
}
