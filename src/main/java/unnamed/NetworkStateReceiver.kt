package unnamed

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.webkit.WebView
import io.syvirex.connect.EnvironmentManager
import io.syvirex.connect.MainActivity

/**
 * Hears connectivity changes: a lost connection shows the no-internet toast, and a connection that
 * comes back after a loss reloads the current environment's URL.
 */
class NetworkStateReceiver(
    private val activity: MainActivity,
    private val webView: WebView,
    private val environmentManager: EnvironmentManager
) : BroadcastReceiver() {

    private var connectionLost = false

    override fun onReceive(context: Context, intent: Intent) {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        if (connectivityManager.activeNetworkInfo?.isConnected != true) {
            connectionLost = true
            activity.showNoInternetToast(true)
        } else if (connectionLost) {
            connectionLost = false
            webView.loadUrl(environmentManager.getCurrentUrl())
        }
    }
}
