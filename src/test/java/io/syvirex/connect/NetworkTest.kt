/*
 * Tests the network paths: NetworkStateReceiver reacting to connectivity broadcasts, the WebView
 * client logging page errors and cancelling on SSL errors, and the toasts shown when a page load
 * times out. Broadcasts go through the application and the looper is idled, so the receiver
 * registered by the launched activity handles them in order. The timeout test swaps in a WebView
 * shadow that returns a main-looper Handler, so delays posted through the WebView run when the
 * test advances the clock.
 */
package io.syvirex.connect

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.http.SslError
import android.os.Handler
import android.os.Looper
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebView
import android.webkit.WebViewClient
import io.syvirex.connect.EnvironmentManager.Environment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebView
import java.time.Duration

class NetworkTest : AppTest() {

    private val connectivity get() = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    private fun broadcast() {
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        idle()
    }

    @Test
    fun lostConnectionShowsTheToastAndItsReturnReloads() {
        val activity = launch().get()
        val webView = shadowOf(activity.webView())
        // Switching first means the reload after reconnection must yield the development URL,
        // showing the receiver asks EnvironmentManager at reload time.
        EnvironmentManager.getInstance(app).setEnvironment(Environment.DEVELOPMENT)
        broadcast() // the state at registration: connected, nothing more is loaded
        assertEquals("https://app.example/?mobile=1", webView.lastLoadedUrl)

        val network = connectivity.activeNetworkInfo
        // A null active network reads as disconnected, because isConnected on null is not true,
        // and this marks the connection lost.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        broadcast()
        assertEquals(activity.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast())
        // The loss itself reloads nothing; the URL is still the production one.
        assertEquals("https://app.example/?mobile=1", webView.lastLoadedUrl)

        shadowOf(connectivity).setActiveNetworkInfo(network)
        // Only a connected broadcast after a loss reloads; the first connected broadcast above did
        // not.
        broadcast()
        assertEquals("https://dev.app.example/?mobile=1", webView.lastLoadedUrl)
    }

    @Test
    fun pageErrorsAreLoggedAndSslErrorsCancelled() {
        val activity = launch().get()
        val client = shadowOf(activity.webView()).webViewClient
        val wifi = ShadowNetworkCapabilities.newInstance()
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, wifi)
        client.onReceivedError(activity.webView(), request("https://app.example/?mobile=1"), object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_CONNECT
            override fun getDescription() = "net::ERR_CONNECTION_REFUSED"
        })
        // The error description must reach both the WebViewError log tag and
        // FirebaseCrashlytics.log, which writes under the FirebaseCrashlytics tag.
        assertTrue(ShadowLog.getLogsForTag("WebViewError").any { it.msg.contains("ERR_CONNECTION_REFUSED") })
        assertTrue(ShadowLog.getLogsForTag("FirebaseCrashlytics").any { it.msg.contains("ERR_CONNECTION_REFUSED") })

        var cancelled = false
        client.onReceivedSslError(activity.webView(), object : SslErrorHandler() {
            override fun cancel() { cancelled = true }
        }, null as SslError?)
        assertTrue(cancelled)
    }

    /** A device's WebView hands out the UI thread's handler; Robolectric's gives none. */
    @Implements(WebView::class)
    class DeviceWebView : ShadowWebView() {
        @Implementation
        protected fun getHandler() = Handler(Looper.getMainLooper())
    }

    @Test
    @Config(shadows = [DeviceWebView::class])
    fun aPageStillLoadingAfterThirtySecondsShowsTheRetryToasts() {
        val activity = launch().get()
        shadowOf(activity.webView()).webViewClient.onPageStarted(activity.webView(), "https://app.example/?mobile=1", null)
        // 29 s brings no toast; the 30th second shows the timeout toast and one more second the
        // retry toast, so both are delayed posts on the main looper.
        idle(Duration.ofSeconds(29))
        assertEquals(0, ShadowToast.shownToastCount())
        idle(Duration.ofSeconds(1))
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Page load timed out"))
        idle(Duration.ofSeconds(1))
        assertEquals("Tap to retry", ShadowToast.getTextOfLatestToast())
    }
}
