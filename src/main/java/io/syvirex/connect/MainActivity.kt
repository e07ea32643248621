/*
 * Hosts one full-screen web view that loads the link the activity was opened with, or else the
 * current environment's URL, and connects the page to native features. A splash covers each load
 * until the page finishes or reaches progress 100, and a 30-second timer stops loads that stall. A
 * remote minimum version can replace the screen with a prompt to update. Links to listed hosts go
 * to other apps, base64 PDF data URLs are saved and opened in a viewer, and image file inputs are
 * answered from the camera or the gallery through one pending callback. The page script can arm a
 * five-tap gesture that, after a PIN, switches environments and reloads.
 */
package io.syvirex.connect

import android.Manifest
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Build.VERSION.SDK_INT
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.util.Log
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.webkit.JavascriptInterface
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.net.toUri
import com.google.firebase.FirebaseApp
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import io.syvirex.connect.databinding.ActivityMainBinding
import io.reactivex.disposables.CompositeDisposable
import java.io.File
import java.io.IOException
import java.net.URI
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import unnamed.NetworkStateReceiver

class MainActivity : AppCompatActivity() {

    /**
     * Built in onCreate with the web view and the environment manager, then registered for
     * connectivity broadcasts; onDestroy unregisters it, so the two calls must stay paired.
     */
    private lateinit var networkStateReceiver: NetworkStateReceiver

    /**
     * Request codes that let onRequestPermissionsResult tell the storage request for a pending PDF
     * (1) from the camera request for a photo (2).
     */
    private val PERMISSION_REQUEST_CODE = 1
    private val CAMERA_PERMISSION_REQUEST_CODE = 2
    private val INPUT_FILE_REQUEST_CODE = 3
    private val PAGE_LOAD_TIMEOUT = 30000L // 30 seconds
    /**
     * Holds the timer posted by the latest onPageStarted so the next page start can cancel it. It
     * starts as a no-op so the first removeCallbacks has a value to pass.
     */
    private var pageLoadTimeout = Runnable {}

    private lateinit var binding: ActivityMainBinding
    private val compositeDisposable = CompositeDisposable()
    private var fileWriter: Base64FileWriter? = null
    private lateinit var environmentManager: EnvironmentManager

    private val externalHosts = arrayOf("zoom.us", "vimeo.com", "facebook.com", "instagram.com", "youtube.com")

    // Image upload functionality
    private var imageFilePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * The pending chooser callback above must get exactly one answer and then be set to null, and
     * each result path below does both. This URI is where the camera writes; takePhoto sets it
     * before launching and the capture result reads it back.
     */
    private var cameraPhotoUri: Uri? = null

    /**
     * Gallery picker: a cancelled pick gives a null URI, which is passed on as a null array so the
     * page sees the chooser as cancelled instead of waiting.
     */
    private val getImageLauncher =
        registerForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
            val result = uri?.let { arrayOf(it) }
            imageFilePathCallback?.onReceiveValue(result)
            imageFilePathCallback = null
        }

    /**
     * Camera capture: the photo is reported only when the camera says it saved to cameraPhotoUri;
     * otherwise the page gets null.
     */
    private val takePictureLauncher =
        registerForActivityResult(ActivityResultContracts.TakePicture()) { success: Boolean ->
            val result = if (success && cameraPhotoUri != null) {
                arrayOf(cameraPhotoUri!!)
            } else {
                null
            }
            imageFilePathCallback?.onReceiveValue(result)
            imageFilePathCallback = null
        }

    /**
     * Set once the remote minimum version is above this build. From then on showSplash and refresh
     * do nothing, so later loads cannot hide or reload away the update screen.
     */
    private var needUpdate: Boolean = false
    
    /**
     * Order matters: the binding must exist before any view is touched, and environmentManager
     * must be set before initWebView reads its URL and before the network receiver is built with
     * it. The splash is shown before the first load so that onLoadComplete has something to hide.
     */
    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        FirebaseAnalytics.getInstance(this).setAnalyticsCollectionEnabled(true)
        FirebaseApp.initializeApp(this)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        
        // Enable immersive mode (hide system UI)
        enableImmersiveMode()
        
        // Initialize environment manager
        environmentManager = EnvironmentManager.getInstance(this)
        // Initialize webview
        showSplash(true)
        initWebView()

        // Setup back handling
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Web history is walked first; back falls through to the system only when there is
                // no history left.
                if (binding.webView.canGoBack()) {
                    binding.webView.goBack()
                } else {
                    // Disabling first makes the dispatcher skip this callback, so the next call
                    // reaches the default handling instead of coming back into this method.
                    isEnabled = false
                    onBackPressedDispatcher.onBackPressed()
                    // The activity may only move to the background; back must still reach the web view on return
                    isEnabled = true
                }
            }
        })
        networkStateReceiver = NetworkStateReceiver(this, binding.webView, environmentManager)
        registerReceiver(networkStateReceiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))

        // Initialize tap detection mechanism
        setupTapDetection()

        // Show the update screen when the remote minimum version is above this build's
        compositeDisposable.add(RemoteConfigService().minVersion(this).subscribe { onVersionCheck(it) })
    }
    
    /**
     * Uses the insets controller on Android 11 (API 30) and later and the older systemUiVisibility
     * flags below that. In both cases, bars that the user swipes into view hide again by
     * themselves.
     */
    private fun enableImmersiveMode() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Android 11+ (API 30+)
                window?.let { win ->
                    win.setDecorFitsSystemWindows(false)
                    win.insetsController?.let { controller ->
                        controller.hide(WindowInsets.Type.systemBars())
                        controller.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                    }
                }
            } else {
                // Android 10 and below
                window?.let { win ->
                    win.decorView?.systemUiVisibility = (
                        android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        or android.view.View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        or android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        or android.view.View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        or android.view.View.SYSTEM_UI_FLAG_FULLSCREEN
                        or android.view.View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    )
                }
            }
        } catch (e: Exception) {
            Log.e("MainActivity", "Error enabling immersive mode", e)
            // Don't crash the app, just log the error
        }
    }
    
    /**
     * Applied again whenever focus comes back, for example after a dialog or another activity,
     * because the system can show the bars again in between.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            enableImmersiveMode()
        }
    }
    
    override fun onResume() {
        super.onResume()
        enableImmersiveMode()
    }

    /**
     * This function is used to check if the app needs to update:
     * the update screen is shown when the required minimum version
     * is above this build's version (67).
     */
    private fun onVersionCheck(minVersion: Long) {
        // Example: a remote value of 67 or less returns here; 68 sets needUpdate and shows the
        // update screen.
        if (minVersion <= 67L) {
            return
        }
        needUpdate = true
        showNeedUpdate()
    }

    /**
     * Once an update is required, the splash keeps whatever visibility it had, so later load
     * events cannot change it.
     */
    private fun showSplash(show: Boolean) {
        if (needUpdate) return
        binding.splashGroup.visibility = if (show) View.VISIBLE else View.GONE
    }

    /**
     * Reuses the no-internet views with the update image and text, and makes their click target
     * open the store page.
     */
    private fun showNeedUpdate() {
        binding.noInternetLogo.setImageResource(R.drawable.ic_update)
        binding.noInternetTitle.setText(R.string.time_to_update)
        binding.noInternetDesc.setText(R.string.time_to_update_desc)
        binding.noInternetGroup.visibility = View.VISIBLE
        binding.noInternetClick.setOnClickListener {
            updateAction()
        }
    }

    /**
     * Tries the store app's market scheme first. If no app handles it, startActivity throws
     * ActivityNotFoundException and the same package page opens over https instead.
     */
    private fun updateAction() {
        try {
            // Try to open the market app
            startActivity(Intent(
                Intent.ACTION_VIEW,
                Uri.parse("market://details?id=$packageName")
            ))
        } catch (e: ActivityNotFoundException) {
            // If market app is not available, open in browser as fallback
            startActivity(Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=$packageName")
            ))
        }
    }

    /**
     * Always writes to logcat first. The Crashlytics copy is a log line sent with the next crash
     * report, and any failure there is logged instead of thrown.
     */
    private fun logErrorToFirebase(tag: String, message: String) {
        Log.e(tag, message)
        try {
            // Get the Crashlytics instance
            val crashlytics = FirebaseCrashlytics.getInstance()
            
            // Log the message to Crashlytics
            if (crashlytics != null) {
                crashlytics.log("$tag: $message")
            } else {
                Log.w(tag, "FirebaseCrashlytics instance is null")
            }
        } catch (e: Exception) {
            Log.e(tag, "Error logging to Firebase Crashlytics", e)
        }
    }

    /**
     * Does nothing once an update is required. Otherwise it shows the splash, clears cache and
     * history, and sets up the web view again, which reloads the launch link if there was one
     * rather than the page that failed.
     */
    private fun refresh() {
        if (needUpdate) return
        showSplash(true)
        clearWebViewCache()
        initWebView()
    }

    // Sets up the web view and loads the opening link or the current environment's URL
    private fun initWebView() = with(binding.webView) {
        initDebugging()
        // The clients are set before the load at the end of this method, so that load already has
        // the timeout, error and navigation handling.
        webViewClient = webViewClient()
        webChromeClient = webChromeClient()
        // Downloads are not handled in the app; the URL is handed to an app that can view it.
        setDownloadListener { url: String?, _, _, _, _ ->
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        }
        
        // Web view settings
        settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            cacheMode = WebSettings.LOAD_DEFAULT
            domStorageEnabled = true
            databaseEnabled = true
            // Compatibility mode lets an https page load some http subresources that the strict
            // default would block.
            mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            builtInZoomControls = false
            displayZoomControls = false
            
            // Ensure viewport is properly handled
            useWideViewPort = true
            // A wide viewport with overview mode follows the page's viewport tag and, when there
            // is none, zooms out to fit the content width.
            loadWithOverviewMode = true
            
        }
        
        // Expose the JavaScript bridge to the page
        addJavascriptInterface(AndroidBridge(), "AndroidBridge")
        
        // Load the link the app was opened with, mobile=true added to its query; else the current environment's URL
        if (intent.data != null) {
            val url = URI(intent.data.toString())
            val newQuery = url.query?.plus("&mobile=true") ?: "mobile=true"
            val mobileUrl = URI(
                url.scheme, url.authority, url.path, newQuery, url.fragment
            )
            loadUrl(mobileUrl.toString())
        } else {
            loadUrl(environmentManager.getCurrentUrl())
        }
    }

    /**
     * On Android 10 (API 29) and later, returns true only when the active network has a cellular,
     * Wi-Fi or Ethernet transport; with no active network the capabilities are null and it returns
     * false. Earlier versions use the older connected flag of activeNetworkInfo.
     */
    private fun isNetworkAvailable(): Boolean {
        val connectivityManager = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        if (SDK_INT >= Build.VERSION_CODES.Q) {
            val capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
            capabilities?.let {
                if (it.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    return true
                } else if (it.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    return true
                } else if (it.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                    return true
                }
            }
        } else {
            val networkInfo = connectivityManager.activeNetworkInfo
            if (networkInfo != null && networkInfo.isConnected) {
                return true
            }
        }
        return false
    }

    /**
     * Does nothing when show is false. toast.view can be null, and then no tap-to-refresh listener
     * is attached and the toast only displays.
     */
    fun showNoInternetToast(show: Boolean) {
        if (show) {
            // Offset in pixels up from the bottom edge.
            val yOffset = 16
            val toast = Toast.makeText(this, R.string.no_internet, Toast.LENGTH_LONG)
            toast.setGravity(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL, 0, yOffset)

            toast.view?.setOnClickListener {
                toast.cancel()
                refresh()
            }
            toast.show()
        }
    }

    private fun webViewClient(): WebViewClient {
        return object : WebViewClient() {
            /**
             * Reports to Crashlytics only while the device has a network, so failures caused by
             * being offline are not logged there. It fires for subresources as well as the main
             * page, so one page can log several times.
             */
            override fun onReceivedError(
                view: WebView?, request: WebResourceRequest?, error: WebResourceError?
            ) {
                if (isNetworkAvailable()) {
                    val errorCode = error?.errorCode
                    val errorMessage = when (errorCode) {
                        WebViewClient.ERROR_TIMEOUT -> getString(R.string.error_timeout)
                        WebViewClient.ERROR_HOST_LOOKUP -> getString(R.string.error_host_lookup)
                        WebViewClient.ERROR_CONNECT -> getString(R.string.error_connect)
                        else -> getString(R.string.error_generic)
                    }

                    logErrorToFirebase("WebViewError", "Error loading page: ${error?.description}")
                }
                super.onReceivedError(view, request, error)
            }

            /**
             * Cancelling means a page or resource with a certificate error never loads, and no
             * prompt is shown.
             */
            override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
                handler?.cancel()
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                Log.i("PAGE_NAVIGATION", "\uD83D\uDD04 LOADING: $url")
                
                // Set timeout for page load, dropping the timer of the page started before
                view?.handler?.removeCallbacks(pageLoadTimeout)
                // The new runnable is stored through also so the next onPageStarted can cancel
                // exactly this one. Removing before reassigning matters: otherwise the old timer's
                // reference is lost and it still fires. After 30000 ms, a page still under 100
                // percent is stopped and an error toast appears. If the view has no handler, no
                // timer is set.
                view?.handler?.postDelayed(Runnable {
                    if (view.progress < 100) {
                        view.stopLoading()
                        showErrorMessage("Page load timed out. Please check your connection and try again.")
                    }
                }.also { pageLoadTimeout = it }, PAGE_LOAD_TIMEOUT)
            }

            /**
             * Hides the splash. onProgressChanged reaching 100 does the same, whichever happens
             * first, and the second call changes nothing.
             */
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                Log.i("PAGE_NAVIGATION", "\u2705 CURRENT PAGE: $url")
                Log.i("PAGE_NAVIGATION", "\uD83D\uDCC4 PAGE TITLE: ${view?.title}")
                onLoadComplete()
            }

            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val url = request.url.toString()

                Log.i("PAGE_NAVIGATION", "\uD83D\uDD17 NAVIGATING TO: $url")
                
                for (externalHost in externalHosts) {
                    if (request.url.host?.contains(externalHost) == true) {
                        val intent = Intent(Intent.ACTION_VIEW, request.url)
                        if (intent.resolveActivity(packageManager) != null) {
                            startActivity(intent)
                            return true
                        }
                        break
                    }
                }

                // A base64 PDF data URL is not loaded; the text after its prefix goes to
                // Base64FileWriter, and the saved result is opened in a viewer. The writer is kept
                // in fileWriter so that, when storage permission must be asked first,
                // onRequestPermissionsResult can save it after the grant. Returning true keeps the
                // web view from loading the data URL in both cases.
                if (url.startsWith("data:application/pdf")) {
                    val base64String = url.removePrefix("data:application/pdf;base64,")
                    fileWriter = Base64FileWriter(applicationContext, base64String)
                    if (hasStoragePermission()) {
                        val file = fileWriter?.save()
                        file?.let {
                            openPreview(it)
                        }
                    } else {
                        requestStoragePermission()
                    }
                    return true
                }
                return false
            }
        }
    }

    // Show error message with option to retry
    private fun showErrorMessage(message: String) {
        // runOnUiThread runs the block at once when already on the main thread, as it is from the
        // timeout runnable, and posts it otherwise. A second toast follows 1000 ms later; tapping
        // it cancels both toasts and refreshes, and tapping the first cancels only the first.
        runOnUiThread {
            val toast = Toast.makeText(this, message, Toast.LENGTH_LONG)
            toast.setGravity(Gravity.CENTER, 0, 0)
            toast.view?.setOnClickListener {
                toast.cancel()
                refresh()
            }
            toast.show()
            
            // Also show a retry option after a delay
            Handler(Looper.getMainLooper()).postDelayed({
                val retryToast = Toast.makeText(this, "Tap to retry", Toast.LENGTH_LONG)
                retryToast.setGravity(Gravity.CENTER, 0, 0)
                retryToast.view?.setOnClickListener {
                    retryToast.cancel()
                    toast.cancel()
                    refresh()
                }
                retryToast.show()
            }, 1000)
        }
    }

    /**
     * clearCache(true) also removes disk files, not just memory cache, and clearHistory empties
     * the back/forward list that back handling walks.
     */
    private fun clearWebViewCache() {
        binding.webView.clearCache(true)
        binding.webView.clearHistory()
    }

    /**
     * Clears the version subscription so its callback cannot touch the views after destroy, and
     * unregisters the receiver registered in onCreate.
     */
    override fun onDestroy() {
        compositeDisposable.clear()
        clearWebViewCache()
        unregisterReceiver(networkStateReceiver)
        super.onDestroy()
    }

    private fun logError(tag: String, message: String, throwable: Throwable? = null) {
        Log.e(tag, message, throwable)
    }

    private fun webChromeClient(): WebChromeClient {
        return object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                if (newProgress == 100) {
                    onLoadComplete()
                }
            }

            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                val acceptType = fileChooserParams?.acceptTypes?.firstOrNull()

                if (acceptType != "image/*") {
                    return super.onShowFileChooser(webView, filePathCallback, fileChooserParams)
                }

                // A chooser still waiting is answered with null first, because each callback must
                // get one answer and this field holds only one at a time.
                imageFilePathCallback?.onReceiveValue(null)
                imageFilePathCallback = filePathCallback

                // Capture-enabled inputs go through the camera permission check; the others open
                // the gallery. Returning true tells the web view that the callback will be
                // answered later.
                if (fileChooserParams?.isCaptureEnabled == true) {
                    requestCameraPermission()
                } else {
                    showImageLibrary()
                }

                return true
            }
        }
    }

    // Camera and Photo functionality
    private fun requestCameraPermission() {
        // When permission is missing, the flow continues in onRequestPermissionsResult under
        // CAMERA_PERMISSION_REQUEST_CODE, which either takes the photo or answers the page with
        // null.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
            != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.CAMERA),
                CAMERA_PERMISSION_REQUEST_CODE
            )
        } else {
            takePhoto()
        }
    }

    /**
     * Either starts the camera at a new content URI or answers the pending chooser with null, so
     * the page does not keep waiting when setup fails.
     */
    private fun takePhoto() {
        try {
            val photoFile = createImageFile()
            if (photoFile != null) {
                cameraPhotoUri = photoFile
                takePictureLauncher.launch(photoFile)
            } else {
                Log.e("MainActivity", "Failed to create photo URI")
                imageFilePathCallback?.onReceiveValue(null)
                imageFilePathCallback = null
            }
        } catch (ex: IOException) {
            Log.e("MainActivity", "Error creating Image File", ex)
            imageFilePathCallback?.onReceiveValue(null)
            imageFilePathCallback = null
        }
    }

    private fun showImageLibrary() {
        getImageLauncher.launch("image/*")
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == INPUT_FILE_REQUEST_CODE) {
            if (imageFilePathCallback == null) {
                Log.e("MainActivity", "imageFilePathCallback is null")
                return
            }

            var results: Array<Uri>? = null

            if (resultCode == RESULT_OK) {
                if (data == null) {
                    results = if (cameraPhotoUri != null) {
                        arrayOf(cameraPhotoUri!!)
                    } else {
                        null
                    }
                } else {
                    val dataString = data.dataString
                    if (dataString != null) {
                        results = arrayOf(dataString.toUri())
                    }
                }
            }

            imageFilePathCallback?.onReceiveValue(results)
            imageFilePathCallback = null
        }
    }

    /**
     * Only the first grant result is checked. The storage branch saves the PDF kept in fileWriter
     * by shouldOverrideUrlLoading; the camera branch goes on with the pending image chooser or
     * cancels it.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            PERMISSION_REQUEST_CODE -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    val file = fileWriter?.save()
                    if (file != null) {
                        openPreview(file)
                    } else {
                        Log.e("MainActivity", "FileWriter or saved file is null")
                    }
                } else {
                    Log.e("MainActivity", "Storage permission denied")
                }
            }
            CAMERA_PERMISSION_REQUEST_CODE -> {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    takePhoto()
                } else {
                    Log.e("MainActivity", "Camera permission denied")
                    imageFilePathCallback?.onReceiveValue(null)
                    imageFilePathCallback = null
                }
            }
        }
    }

    private fun onLoadComplete() {
        showSplash(false)
    }

    private fun hasCameraPermission(): Boolean {
        return ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Android 10 (API 29) and later always returns true without asking for write permission;
     * earlier versions check WRITE_EXTERNAL_STORAGE.
     */
    private fun hasStoragePermission(): Boolean {
        return SDK_INT >= Build.VERSION_CODES.Q || 
            ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
    }

    private fun requestStoragePermission() {
        ActivityCompat.requestPermissions(
            this,
            arrayOf(android.Manifest.permission.WRITE_EXTERNAL_STORAGE),
            PERMISSION_REQUEST_CODE
        )
    }

    private fun requestTakePhotoPermissions() {
        ActivityCompat.requestPermissions(
            this,
            arrayOf(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.CAMERA),
            CAMERA_PERMISSION_REQUEST_CODE
        )
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is needed because the viewer is started from the application context,
     * not the activity, and the read grant lets the viewer open the content URI. fileWriter is
     * cleared whether or not a viewer exists, so a later permission result has nothing to save.
     */
    private fun openPreview(file: Uri) {
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(file, "application/pdf")
            flags = Intent.FLAG_ACTIVITY_NEW_TASK
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        try {
            applicationContext.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            AlertDialog.Builder(this).setMessage(R.string.no_pdf_application_alert_message)
                .setPositiveButton(R.string.no_pdf_application_alert_positive_button_title, null).show()
        }
        fileWriter = null
    }

    /**
     * Names the file IMAGE_ plus the current time as yyyyMMdd_HHmmss plus .jpg, in the app's
     * external Pictures folder, and maps it to a content URI through FileProvider; the authority
     * must match the provider declared for the package. FileProvider throws
     * IllegalArgumentException for a path outside its configured roots, and that case returns null
     * here. The file is not created here; the camera writes it.
     */
    private fun createImageFile(): Uri? {
        val timeStamp: String = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
        val imageFileName = "IMAGE_" + timeStamp + ".jpg"
        val storageDir: File? = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        val imageFile = File(storageDir, imageFileName)

        return try {
            FileProvider.getUriForFile(
                applicationContext,
                "${applicationContext.packageName}.provider",
                imageFile
            )
        } catch (e: IllegalArgumentException) {
            Log.e("MainActivity", "Failed to get URI for file: ${imageFile.absolutePath}", e)
            null
        }
    }

    // Tap detection variables
    private var tapCount = 0
    private var lastTapTime = 0L
    private var lastTapX = 0f
    private var lastTapY = 0f
    /**
     * Set and cleared only by the page through AndroidBridge; while it is false, touches go
     * straight to the web view.
     */
    private var isTapMechanismActive = false
    /**
     * Largest distance in pixels between a tap and the one before it for the sequence to continue.
     */
    private val tapTolerance = 200f // pixels
    /**
     * Largest gap between two taps in a row, not the length of the whole sequence.
     */
    private val tapTimeWindow = 1500L // 1.5 seconds
    
    // Initialize tap detection mechanism
    private fun setupTapDetection() {
        // Counts only ACTION_DOWN events, and only while armed. Example: five taps 1000 ms apart
        // and within 200 px of each other reach 5 even though they span 4 seconds, while a tap 300
        // px away or 1600 ms later starts the count again at 1. The fifth tap is consumed and
        // opens the PIN dialog; every other event is passed on by calling the web view's
        // onTouchEvent and returning its result.
        binding.webView.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                if (isTapMechanismActive) {
                    val currentTime = System.currentTimeMillis()
                    val x = event.x
                    val y = event.y
                    
                    // Debug logging
                    Log.i("TAP_DEBUG", "\uD83D\uDC46 Tap detected: x=$x, y=$y, active=$isTapMechanismActive")
                    
                    if (tapCount == 0 || (currentTime - lastTapTime) > tapTimeWindow) {
                        tapCount = 1
                        Log.i("TAP_DEBUG", "\uD83D\uDD04 Reset tap counter to $tapCount (time window expired)")
                    } else {
                        // Check if tap is within tolerance of previous tap
                        val distance = Math.sqrt(((x - lastTapX) * (x - lastTapX) + (y - lastTapY) * (y - lastTapY)).toDouble()).toFloat()
                        Log.i("TAP_DEBUG", "\uD83D\uDCCF Distance from last tap: ${distance}px (tolerance: ${tapTolerance}px)")
                        
                        if (distance > tapTolerance) {
                            tapCount = 1
                            Log.i("TAP_DEBUG", "\u274C Tap too far, reset counter to $tapCount")
                        } else {
                            tapCount++
                            Log.i("TAP_DEBUG", "\u2705 Valid tap in sequence, count: $tapCount")
                        }
                    }
                    
                    // Saved for every counted tap, including a reset, so the next tap is measured
                    // against this one.
                    lastTapTime = currentTime
                    lastTapX = x
                    lastTapY = y
                    
                    // Check if we have 5 taps
                    if (tapCount >= 5) {
                        tapCount = 0 // Reset counter
                        showPinDialog()
                        return@setOnTouchListener true
                    }
                }
            }
            
            // Let the WebView handle the touch event normally
            binding.webView.onTouchEvent(event)
        }
    }
    
    // Show PIN entry dialog
    private fun showPinDialog() {
        // The numeric password input hides the digits. OK opens the environment dialog only when
        // the text equals the fixed PIN; any other entry shows an error toast, and since the count
        // was already reset, five new taps are needed.
        val input = EditText(this)
        input.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
        input.hint = getString(R.string.pin_hint)
        
        AlertDialog.Builder(this)
            .setTitle(R.string.enter_pin)
            .setView(input)
            .setPositiveButton("OK") { _, _ ->
                val pin = input.text.toString()
                if (pin == "2957") {
                    showEnvironmentDialog()
                } else {
                    Toast.makeText(this, R.string.invalid_pin, Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }
    
    // Show environment switching dialog
    private fun showEnvironmentDialog() {
        // The positive button switches to DEVELOPMENT and the neutral button to PRODUCTION. Both
        // reload through showEnvironmentChangedToast, which reads the URL after the manager has
        // changed.
        val currentEnv = environmentManager.getCurrentEnvironment().displayName
        val message = getString(R.string.environment_message, currentEnv)
        
        AlertDialog.Builder(this)
            .setTitle(R.string.environment_title)
            .setMessage(message)
            .setPositiveButton(R.string.switch_to_development) { _, _ ->
                environmentManager.setEnvironment(EnvironmentManager.Environment.DEVELOPMENT)
                showEnvironmentChangedToast()
            }
            .setNeutralButton(R.string.switch_to_production) { _, _ ->
                environmentManager.setEnvironment(EnvironmentManager.Environment.PRODUCTION)
                showEnvironmentChangedToast()
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }
    
    // Show toast when environment is changed
    private fun showEnvironmentChangedToast() {
        // Loads the new environment's URL directly; unlike refresh, it keeps the cache and history
        // and does not show the splash.
        val newUrl = environmentManager.getCurrentUrl()
        Toast.makeText(this, "Environment changed to ${environmentManager.getCurrentEnvironment().displayName}. Reloading...", Toast.LENGTH_LONG).show()
        
        // Reload WebView with new URL
        binding.webView.loadUrl(newUrl)
    }
    
    // JavaScript interface for communication with Angular
    inner class AndroidBridge {
        /**
         * Bridge methods are called on a web view background thread, not the main thread, so
         * changes to state that the touch listener reads, and calls on the web view, are posted
         * with runOnUiThread. Enabling resets the count and the last tap time so the first armed
         * tap starts a new sequence.
         */
        @JavascriptInterface
        fun enableTapMechanism() {
            runOnUiThread {
                Log.i("ANDROID_BRIDGE", "\uD83C\uDFAF Tap mechanism ENABLED by Angular")
                isTapMechanismActive = true
                tapCount = 0
                lastTapTime = 0L
            }
        }
        
        /**
         * Disarming also resets the count, so arming again later cannot complete an old sequence.
         */
        @JavascriptInterface
        fun disableTapMechanism() {
            runOnUiThread {
                Log.i("ANDROID_BRIDGE", "\u274C Tap mechanism DISABLED by Angular")
                isTapMechanismActive = false
                tapCount = 0
                lastTapTime = 0L
            }
        }
        
        /**
         * Returns the enum constant name, not the display name, and reads the manager directly on
         * the bridge thread.
         */
        @JavascriptInterface
        fun getCurrentEnvironment(): String {
            return environmentManager.getCurrentEnvironment().name
        }
        
        /**
         * The manager's switchEnvironment chooses the next environment and returns it; the reload
         * then uses the manager's current URL.
         */
        @JavascriptInterface
        fun switchEnvironment() {
            runOnUiThread {
                val newEnvironment = environmentManager.switchEnvironment()
                Log.i("ANDROID_BRIDGE", "\uD83D\uDD04 Environment switched to: ${newEnvironment.displayName}")
                
                // Reload WebView with new environment
                binding.webView.loadUrl(environmentManager.getCurrentUrl())
            }
        }
    }
    
    private fun initDebugging() {}
}
