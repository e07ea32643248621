/*
 * Exercises the hidden switch between production and development: once the bridge enables the tap
 * mechanism, five close, quick taps on the WebView open a PIN dialog, the right PIN opens a
 * confirmation dialog, and confirming stores DEVELOPMENT, shows a toast and loads the development
 * URL. It also covers the bridge's own switch and how EnvironmentManager reads the stored name
 * from the environment_prefs preferences, falling back to PRODUCTION.
 */
package io.syvirex.connect

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.view.MotionEvent
import android.widget.EditText
import io.syvirex.connect.EnvironmentManager.Environment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

class EnvironmentTest : AppTest() {

    private fun MainActivity.tap(x: Float) {
        // Only ACTION_DOWN is sent, at a fixed y of 100, so each call counts as one tap at the
        // given x.
        webView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 100f, 0))
    }

    private fun click(dialog: AlertDialog, button: Int) {
        dialog.getButton(button).performClick()
        // Idles so work the click posts to the main looper, such as opening the next dialog, runs
        // before the test looks.
        idle()
    }

    private fun openPinDialog(activity: MainActivity): AlertDialog {
        activity.bridge().enableTapMechanism()
        // x runs from 100 to 140, keeping all five taps within 40 px of each other, well inside
        // the 200 px limit the timing test relies on.
        repeat(5) { activity.tap(100f + it * 10) }
        return ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
    }

    private fun enterPin(dialog: AlertDialog, pin: String) {
        (shadowOf(dialog).view as EditText).setText(pin)
        click(dialog, DialogInterface.BUTTON_POSITIVE)
    }

    @Test
    fun fiveTapsAndTheRightPinSwitchToDevelopment() {
        val activity = launch().get()
        val pinDialog = openPinDialog(activity)
        enterPin(pinDialog, "2957")
        val environmentDialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        assertNotSame(pinDialog, environmentDialog)

        click(environmentDialog, DialogInterface.BUTTON_POSITIVE)
        assertEquals(Environment.DEVELOPMENT, EnvironmentManager.getInstance(app).getCurrentEnvironment())
        assertTrue(ShadowToast.getTextOfLatestToast().contains("Development"))
        assertEquals("https://dev.app.example/?mobile=1", shadowOf(activity.webView()).lastLoadedUrl)
    }

    @Test
    fun aWrongPinShowsInvalidPinAndChangesNothing() {
        val activity = launch().get()
        val pinDialog = openPinDialog(activity)
        enterPin(pinDialog, "1234")
        assertEquals(activity.getString(R.string.invalid_pin), ShadowToast.getTextOfLatestToast())
        // The PIN dialog is still the latest, so no environment dialog was opened.
        assertEquals(pinDialog, ShadowAlertDialog.getLatestAlertDialog())
        assertEquals(Environment.PRODUCTION, EnvironmentManager.getInstance(app).getCurrentEnvironment())
    }

    @Test
    fun tapsTooFarApartTooSlowOrSwitchedOffStartTheCountAgain() {
        val activity = launch().get()
        activity.bridge().enableTapMechanism()
        repeat(4) { activity.tap(100f) }
        activity.tap(400f) // more than 200 px away: the count restarts at one
        repeat(3) { activity.tap(400f) }
        Thread.sleep(1600) // the taps are timed by the wall clock
        activity.tap(400f) // more than 1.5 s later: the count restarts at one
        repeat(3) { activity.tap(400f) }
        // After disabling, five taps that would otherwise qualify open nothing.
        activity.bridge().disableTapMechanism()
        repeat(5) { activity.tap(400f) }
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun bridgeAnswersAndSwitchesTheEnvironment() {
        val activity = launch().get()
        val bridge = activity.bridge()
        assertEquals("PRODUCTION", bridge.getCurrentEnvironment())
        bridge.switchEnvironment()
        assertEquals("DEVELOPMENT", bridge.getCurrentEnvironment())
        assertEquals("https://dev.app.example/?mobile=1", shadowOf(activity.webView()).lastLoadedUrl)
    }

    @Test
    fun aMissingOrUnknownStoredNameGivesProductionAndTheChoiceIsKept() {
        val prefs = app.getSharedPreferences("environment_prefs", Context.MODE_PRIVATE)
        val manager = EnvironmentManager.getInstance(app)
        assertEquals(Environment.PRODUCTION, manager.getCurrentEnvironment())
        // A stored name that matches no Environment falls back to PRODUCTION rather than failing.
        prefs.edit().putString("current_environment", "STAGING").commit()
        assertEquals(Environment.PRODUCTION, manager.getCurrentEnvironment())

        manager.setEnvironment(Environment.DEVELOPMENT)
        // Clearing the singletons makes the next manager read the preferences afresh, so the
        // development URL shows the choice outlived the instance.
        resetSingletons()
        val activity = launch().get()
        assertEquals("https://dev.app.example/?mobile=1", shadowOf(activity.webView()).lastLoadedUrl)
    }
}
