/*
 * Tests how MainActivity's WebView clients treat what a page does: links to external hosts, base64
 * PDF data URLs, downloads, file choosers for images with and without camera capture, back
 * navigation and deep links. Client callbacks are invoked directly on the clients that
 * Robolectric's WebView shadow captured, and started activities, permission requests and content
 * inserts are read back from the activity, application and resolver shadows.
 */
package io.syvirex.connect

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.MediaStore
import android.util.Base64
import android.webkit.ValueCallback
import android.webkit.WebChromeClient.FileChooserParams
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

class WebViewTest : AppTest() {

    /**
     * Returns true when the app handled the URL itself, false when the WebView should load it.
     */
    private fun MainActivity.navigate(url: String): Boolean =
        shadowOf(webView()).webViewClient.shouldOverrideUrlLoading(webView(), request(url))

    private fun MainActivity.choose(acceptType: String, capture: Boolean, callback: ValueCallback<Array<Uri>>): Boolean =
        shadowOf(webView()).webChromeClient.onShowFileChooser(webView(), callback, object : FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf(acceptType)
            override fun isCaptureEnabled() = capture
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
        })

    @Test
    fun externalHostsOpenInAnAppThatResolvesThem() {
        val activity = launch().get()
        // Before any app resolves the zoom.us link it stays in the WebView; once one does, the
        // link leaves the app.
        assertFalse(activity.navigate("https://zoom.us/j/1"))
        resolvable("https://zoom.us/j/1")
        assertTrue(activity.navigate("https://zoom.us/j/1"))
        assertEquals("https://zoom.us/j/1", shadowOf(activity).nextStartedActivity.dataString)
        // example.org stays in the WebView even with a resolving app, so only some hosts are sent
        // out.
        resolvable("https://example.org/")
        assertFalse(activity.navigate("https://example.org/"))
    }

    @Test
    fun pdfLinkIsSavedAndOpened() {
        val activity = launch().get()
        val bytes = "%PDF-1.4 test".toByteArray()
        // The bytes are base64-encoded into a data URL; true means the WebView does not load it.
        assertTrue(activity.navigate("data:application/pdf;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP)))
        val opened = shadowOf(app).nextStartedActivity
        assertEquals("application/pdf", opened.type)
        // The opened URI reads back the same bytes, so the data was decoded and saved through the
        // content resolver.
        assertArrayEquals(bytes, app.contentResolver.openInputStream(opened.data!!)!!.use { it.readBytes() })
        // The read grant lets the viewer app open the saved file.
        assertTrue(opened.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun pdfWithoutAViewerShowsTheAlertAndBadBase64OpensNothing() {
        val activity = launch().get()
        shadowOf(app).checkActivities(true)
        // With activity checks on and no PDF viewer registered, opening fails and the no-viewer
        // alert shows.
        assertTrue(activity.navigate("data:application/pdf;base64,JVBERg=="))
        val alert = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertEquals(activity.getString(R.string.no_pdf_application_alert_message), shadowOf(alert).message)

        val inserts = shadowOf(app.contentResolver).insertStatements.size
        // Undecodable base64 is still consumed, but inserts nothing and shows no new alert.
        assertTrue(activity.navigate("data:application/pdf;base64,@@not base64@@"))
        assertEquals(inserts, shadowOf(app.contentResolver).insertStatements.size)
        assertEquals(alert, ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun downloadsOpenTheUrl() {
        val activity = launch().get()
        // onDownloadStart hands the URL to a VIEW intent rather than downloading it itself.
        shadowOf(activity.webView()).downloadListener.onDownloadStart("https://app.example/f.zip", "", "", "application/zip", 3)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://app.example/f.zip", intent.dataString)
    }

    @Test
    fun imageChooserWithoutCaptureUsesTheGallery() {
        val activity = launch().get()
        // Starts as an empty array so the first check fails if the callback is never called.
        var result: Array<Uri>? = emptyArray()
        assertTrue(activity.choose("image/*", false) { result = it })
        val gallery = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.action)
        val picked = Uri.parse("content://gallery/images/1")
        // Delivers the result as for startActivityForResult; idling runs any posted handling
        // before the callback is checked.
        shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK, Intent().setData(picked))
        idle()
        assertArrayEquals(arrayOf(picked), result)

        assertTrue(activity.choose("image/*", false) { result = it })
        // A cancelled pick must still call back, with null, so the page's file chooser is
        // answered.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        idle()
        assertNull(result)

        // A non-image accept type is declined by returning false, and no chooser is started.
        assertFalse(activity.choose("application/pdf", false) { result = it })
    }

    @Test
    fun imageChooserWithCaptureAsksForTheCameraAndTakesAPicture() {
        val activity = launch().get()
        var result: Array<Uri>? = null
        assertTrue(activity.choose("image/*", true) { result = it })
        // With capture on, the camera permission is asked for before any camera intent.
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())

        // Feeding a grant straight to onRequestPermissionsResult starts ACTION_IMAGE_CAPTURE.
        activity.onRequestPermissionsResult(2, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_GRANTED))
        val camera = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null)
        idle()
        // RESULT_OK with no data still answers with a URI under the app's file provider authority,
        // where the photo was to be written.
        assertTrue(result!!.single().toString().startsWith("content://io.syvirex.connect.provider/"))

        // Camera refused: the page is answered with nothing
        assertTrue(activity.choose("image/*", true) { result = it })
        activity.onRequestPermissionsResult(2, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_DENIED))
        // Denial answers the callback with null at once, with no result to wait for.
        assertNull(result)
    }

    @Test
    fun backGoesBackInTheWebViewElseFinishes() {
        val activity = launch().get()
        shadowOf(activity.webView()).setCanGoBack(true)
        // With history, back goes back in the WebView and the activity stays.
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, shadowOf(activity.webView()).goBackInvocations)
        assertFalse(activity.isFinishing)

        shadowOf(activity.webView()).setCanGoBack(false)
        activity.onBackPressedDispatcher.onBackPressed()
        // With no history, back finishes the activity.
        assertTrue(activity.isFinishing)

        // Back at the root leaves the app in the background: on return, back goes back in the web view again
        shadowOf(activity.webView()).setCanGoBack(true)
        // The count reaching 2 shows the back handling still consults the WebView after the press
        // that finished it.
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(2, shadowOf(activity.webView()).goBackInvocations)
    }

    @Test
    fun aDeepLinkIsLoadedWithMobileAdded() {
        val activity = launch(Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/orders?id=7"))).get()
        // The deep link is loaded as given with mobile=true appended as one more query parameter,
        // unlike the start URL's mobile=1.
        assertEquals("https://app.example/orders?id=7&mobile=true", shadowOf(activity.webView()).lastLoadedUrl)
    }
}
