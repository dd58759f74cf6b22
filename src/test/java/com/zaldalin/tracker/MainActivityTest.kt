/*
 * Drives MainActivity under Robolectric through its launcher intent. The tests check the WebView
 * setup, how the chrome client answers camera requests, and the location-permission flow behind
 * the ZaldaLinNative bridge. They also cover the STOP path and back handling. JUnit builds a new
 * instance for each test, so every test gets a freshly set-up activity, WebView and bridge.
 * Results reach the page only as evaluated JavaScript, which lastStatus reads back. Permission
 * answers are fed in through the activity's result dispatch, which does the same work as a real
 * system dialog.
 */
package com.zaldalin.tracker

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.provider.Settings
import android.view.ViewGroup
import android.webkit.PermissionRequest
import android.webkit.WebView

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * If the manifest declares no launcher activity, this `!!` makes every test fail.
     */
    private val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    private val controller = Robolectric.buildActivity(MainActivity::class.java, launch).setup()
    private val activity = controller.get()
    /**
     * This relies on the activity having set the WebView as the first child of its content view.
     */
    private val webView = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
    /**
     * Calling the object registered under this name does what page JavaScript would do through the
     * same interface.
     */
    private val bridge = shadowOf(webView).getJavascriptInterface("ZaldaLinNative") as MainActivity.NativeBridge

    /**
     * Records how the chrome client answered. A null answer means the request is still parked, an
     * empty list means denied, and the granted resources otherwise.
     */
    private class Request(private val wanted: Array<String>) : PermissionRequest() {
        var answer: List<String>? = null
        override fun getOrigin() = null
        override fun getResources() = wanted
        override fun grant(resources: Array<String>) { answer = resources.toList() }
        override fun deny() { answer = emptyList() }
    }

    /**
     * Takes the first double-quoted argument of the last script the activity ran, so for
     * f("denied") it returns denied.
     */
    private fun lastStatus() = shadowOf(webView).lastEvaluatedJavascript.substringAfter("(\"").substringBefore("\"")

    /**
     * The shadow permission is granted first so that later permission checks agree with the result
     * delivered here.
     */
    private fun answer(requestCode: Int, permission: String, granted: Boolean) {
        if (granted) shadowOf(app).grantPermissions(permission)
        // Delivered as Android delivers it, which also ends the activity's pending request.
        val result = Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, arrayOf(permission))
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, intArrayOf(if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED))
        // The activity uses this who-string for permission results, so the result reaches its
        // permission-result handling and clears the pending request.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", requestCode, Activity.RESULT_OK, result)
    }

    /**
     * Checking the title first makes sure the click goes to the background-location dialog. Idling
     * the main looper then runs the button's handler.
     */
    private fun clickBackgroundDialog(button: Int) {
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Background GPS vereist", shadowOf(dialog).title)
        dialog.getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun launcherOpensTheGamePage() {
        assertEquals(MainActivity::class.java.name, launch.component!!.className)
        assertEquals(R.style.AppTheme, app.packageManager.getActivityInfo(activity.componentName, 0).themeResource)
        // The page URL must carry the app and native query parameters.
        assertEquals("https://game-host.example/game/?app=android&native=2.3", shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled && webView.settings.domStorageEnabled)
        // The activity's marker is expected at the end of the default user agent, not in place of
        // it.
        assertTrue(webView.settings.userAgentString.endsWith(" ZaldaLinAndroid/2.1"))
    }

    @Test
    fun cameraRequestsAreGrantedParkedOrDenied() {
        val chrome = webView.webChromeClient!!
        val video = arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE)
        // A request without video capture is denied at once, without asking the system.
        val audioOnly = Request(arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE)).also { chrome.onPermissionRequest(it) }
        assertEquals(emptyList<String>(), audioOnly.answer)

        // In each round the camera is denied at system level. The request stays parked while the
        // activity asks for CAMERA with code 102, and the answer then grants or denies the parked
        // request.
        for (granted in listOf(true, false)) {
            shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
            val parked = Request(video).also { chrome.onPermissionRequest(it) }
            assertEquals(null, parked.answer)
            assertEquals(102, shadowOf(activity).lastRequestedPermission.requestCode)
            answer(102, Manifest.permission.CAMERA, granted)
            assertEquals(if (granted) video.toList() else emptyList(), parked.answer)
        }
        // Once the camera permission is already held, a video request is granted immediately.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        assertEquals(video.toList(), Request(video).also { chrome.onPermissionRequest(it) }.answer)

        shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        val leftOver = Request(video).also { chrome.onPermissionRequest(it) }
        // A request still parked when the activity is destroyed is denied then.
        controller.destroy()
        assertEquals(emptyList<String>(), leftOver.answer)
    }

    @Test
    fun startTrackingAsksForLocationThenStartsTheService() {
        // The first call asks for fine location with code 101 and tells the page "permission".
        bridge.startTracking("tok", 7, "Alfa")
        assertEquals(101, shadowOf(activity).lastRequestedPermission.requestCode)
        assertEquals("permission", lastStatus())

        answer(101, Manifest.permission.ACCESS_FINE_LOCATION, true)
        // With fine location granted, the background dialog appears, and its negative button
        // reports "denied" without starting anything.
        clickBackgroundDialog(DialogInterface.BUTTON_NEGATIVE)
        assertEquals("denied", lastStatus())

        // The positive button opens this app's details settings. When the activity resumes, the
        // status follows the background permission, "denied" first and then "native".
        for (granted in listOf(false, true)) {
            bridge.startTracking("tok", 7, "Alfa")
            clickBackgroundDialog(DialogInterface.BUTTON_POSITIVE)
            val settings = shadowOf(activity).nextStartedActivity
            assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
            assertEquals("package:com.zaldalin.tracker", settings.dataString)
            if (granted) shadowOf(app).grantPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
            // Pausing and resuming stands for the user coming back from the settings screen.
            controller.pause().resume()
            assertEquals(if (granted) "native" else "denied", lastStatus())
        }
        // Only the granted pass starts the service, with baseUrl set to the page's scheme and host
        // without the /game/ path.
        val start = shadowOf(app).nextStartedService
        assertEquals(listOf(TrackingService::class.java.name, "com.zaldalin.tracker.START", "https://game-host.example", "tok", 7, "Alfa"),
            listOf(start.component!!.className, start.action, start.getStringExtra("baseUrl"), start.getStringExtra("token"), start.getIntExtra("sessionId", 0), start.getStringExtra("callsign")))
    }

    @Test
    fun stopTrackingStopsTheServiceAndTellsThePage() {
        bridge.stopTracking()
        // Stopping works without an earlier start: it sends STOP and reports "off".
        assertEquals("com.zaldalin.tracker.STOP", shadowOf(app).nextStartedService.action)
        assertEquals("off", lastStatus())
    }

    @Test
    fun backGoesBackInThePageOrLeaves() {
        // Back first moves back in the page's history and leaves the activity only when the page
        // has no history.
        shadowOf(webView).setCanGoBack(true)
        activity.onBackPressed()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertFalse(activity.isFinishing)
        shadowOf(webView).setCanGoBack(false)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
