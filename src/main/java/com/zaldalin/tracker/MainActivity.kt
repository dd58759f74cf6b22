/*
 * Shows the web game page in a full-screen WebView and lets the page's script start and stop a
 * native location service through a JavaScript bridge. A startTracking call from the page stores
 * its arguments in pendingTracking and then works through a permission chain. The chain asks for
 * precise location, then background location, then notifications, and finally starts the
 * foreground service. Permission results and the return from the settings screen re-enter that
 * chain, and each step reports back to the page through sendStatus. Camera requests from the page
 * are held in pendingCameraRequest until the runtime camera permission is answered.
 */
package com.zaldalin.tracker

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import org.json.JSONObject

class MainActivity : Activity() {
    /**
     * Holds the arguments passed in from the page. They are kept as pendingTracking while
     * permissions are being asked for, then copied into the service intent extras.
     */
    data class TrackingArgs(val token: String, val sessionId: Int, val callsign: String)

    /**
     * These request codes route each answer in onRequestPermissionsResult, so they must stay
     * distinct.
     */
    companion object {
        private const val REQ_LOCATION = 101
        private const val REQ_CAMERA = 102
        private const val REQ_NOTIFICATIONS = 103
        private const val REQ_BACKGROUND_LOCATION = 104
    }

    private lateinit var webView: WebView
    /**
     * Holds the page's camera request while the CAMERA dialog is open. It is answered and cleared
     * in onRequestPermissionsResult, or denied in onDestroy.
     */
    private var pendingCameraRequest: PermissionRequest? = null
    /**
     * Set by startTracking and cleared just before the service starts. The permission handlers and
     * onResume read it to continue the chain.
     */
    private var pendingTracking: TrackingArgs? = null
    /**
     * Set only when the user chooses to open app settings, so onResume re-checks permissions after
     * that trip and not on every resume.
     */
    private var returningFromLocationSettings = false

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        webView.settings.mediaPlaybackRequiresUserGesture = false
        // Appends an app marker to the platform's default user agent instead of replacing it.
        webView.settings.userAgentString = "${webView.settings.userAgentString} ZaldaLinAndroid/2.1"
        CookieManager.getInstance().setAcceptCookie(true)
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)
        // Bridge methods are called on a WebView background thread, which is why each one hops to
        // the UI thread.
        webView.addJavascriptInterface(NativeBridge(), "ZaldaLinNative")
        webView.webViewClient = WebViewClient()
        webView.webChromeClient = object : WebChromeClient() {
            override fun onPermissionRequest(request: PermissionRequest) {
                // Any request without video capture, for example audio only, is denied at once.
                // When video is present, only video is ever granted.
                val wanted = request.resources.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE)
                if (!wanted) {
                    request.deny()
                    return
                }
                runOnUiThread {
                    if (ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                        request.grant(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
                    } else {
                        pendingCameraRequest = request
                        ActivityCompat.requestPermissions(this@MainActivity, arrayOf(Manifest.permission.CAMERA), REQ_CAMERA)
                    }
                }
            }
        }
        setContentView(webView)
        // Clearing the cache, including disk files, on every launch makes the page load fresh from
        // the network.
        webView.clearCache(true)
        webView.loadUrl("https://game-host.example/game/?app=android&native=2.3")
    }

    private fun hasFineLocation(): Boolean = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
    /**
     * Before API 29 there is no separate background permission, so it counts as held.
     */
    private fun hasBackgroundLocation(): Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED

    /**
     * Each call advances at most one step and returns after asking. The answer re-enters this
     * method or starts the service. For example, with precise location granted and background
     * missing on API 30, the settings dialog opens, and onResume starts the service once both are
     * held.
     */
    private fun ensureLocationPermissions(args: TrackingArgs) {
        if (!hasFineLocation()) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), REQ_LOCATION)
            sendStatus("permission", -1, "Geef Veldspel Live precieze locatie. Zonder live GPS kan je de game niet joinen.")
            return
        }
        if (!hasBackgroundLocation()) {
            // Only API 29 can ask for background location in a dialog; later versions need the settings screen
            if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION), REQ_BACKGROUND_LOCATION)
            } else {
                showBackgroundLocationSettings()
            }
            return
        }
        // Cleared before starting so that a later resume or permission result cannot start the
        // service a second time.
        pendingTracking = null
        startNativeTracking(args)
    }

    /**
     * Cancelling reports a denial but leaves pendingTracking set. Opening settings shows this
     * app's details page, and the check happens in onResume on return.
     */
    private fun showBackgroundLocationSettings() {
        sendStatus("permission", -1, "Kies bij Locatie ‘Altijd toestaan’. Dit is verplicht zodat je positie blijft delen met het scherm uit.")
        AlertDialog.Builder(this)
            .setTitle("Background GPS vereist")
            .setMessage("Veldspel Live is een live veldgame. Om te voorkomen dat spelers van de kaart verdwijnen wanneer hun scherm uitgaat, moet Locatie op ‘Altijd toestaan’ staan. Zonder die toestemming wordt de game niet geopend.")
            .setNegativeButton("Annuleren") { _, _ -> sendStatus("denied", -1, "Background locatie niet toegestaan; game join geannuleerd.") }
            .setPositiveButton("Open instellingen") { _, _ ->
                returningFromLocationSettings = true
                startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName")))
            }
            .show()
    }

    override fun onResume() {
        super.onResume()
        // The flag is reset first, so one settings trip triggers at most one re-check.
        if (returningFromLocationSettings) {
            returningFromLocationSettings = false
            pendingTracking?.let { args ->
                if (hasFineLocation() && hasBackgroundLocation()) {
                    pendingTracking = null
                    startNativeTracking(args)
                } else {
                    sendStatus("denied", -1, "Kies Locatie → Altijd toestaan om de game te kunnen joinen.")
                }
            }
        }
    }

    private fun startNativeTracking(args: TrackingArgs) {
        // The notification request is not waited for, and REQ_NOTIFICATIONS has no branch in
        // onRequestPermissionsResult. The service starts whatever the answer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.POST_NOTIFICATIONS), REQ_NOTIFICATIONS)
        }
        val intent = Intent(this, TrackingService::class.java).apply {
            action = "com.zaldalin.tracker.START"
            putExtra("baseUrl", "https://game-host.example")
            putExtra("token", args.token)
            putExtra("sessionId", args.sessionId)
            putExtra("callsign", args.callsign)
        }
        // Android requires a service started this way to call startForeground soon after it
        // starts.
        ContextCompat.startForegroundService(this, intent)
        sendStatus("native", -1, "Background GPS gestart. Wachten op eerste geldige positie…")
    }

    /**
     * JSONObject.quote turns both strings into quoted, escaped literals, so quotes or newlines
     * cannot break the script. The optional call does nothing if the page has not defined the
     * callback. Every caller here passes -1 as accuracy.
     */
    private fun sendStatus(state: String, accuracy: Int, message: String) {
        val s = JSONObject.quote(state)
        val m = JSONObject.quote(message)
        webView.evaluateJavascript("window.ZaldaLinNativeStatus?.($s,$accuracy,$m);", null)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            REQ_LOCATION -> {
                // An empty result array, as happens when the request is interrupted, counts as
                // denied.
                val granted = grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED
                val args = pendingTracking
                // On success this re-enters the chain for the background step. If pendingTracking
                // is null, a grant is still reported as denied.
                if (granted && args != null) ensureLocationPermissions(args) else sendStatus("denied", -1, "Precieze locatie geweigerd; zonder GPS kan je niet deelnemen.")
            }
            REQ_CAMERA -> {
                val granted = grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED
                val req = pendingCameraRequest
                // Cleared before answering so the same request is never answered twice.
                pendingCameraRequest = null
                if (granted) req?.grant(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE)) else req?.deny()
            }
            REQ_BACKGROUND_LOCATION -> {
                val args = pendingTracking
                // Checks the permission as it now stands instead of reading grantResults.
                if (hasBackgroundLocation() && args != null) { pendingTracking = null; startNativeTracking(args) }
                else sendStatus("denied", -1, "Background locatie is verplicht om de game te joinen.")
            }
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() { if (webView.canGoBack()) webView.goBack() else super.onBackPressed() }
    /**
     * Denying the held camera request means the page does not wait forever. The bridge is removed
     * and the WebView destroyed before super.onDestroy.
     */
    override fun onDestroy() { pendingCameraRequest?.deny(); pendingCameraRequest = null; webView.removeJavascriptInterface("ZaldaLinNative"); webView.destroy(); super.onDestroy() }

    /**
     * An inner class, so its methods reach the activity's state. The page calls them through the
     * name registered in onCreate.
     */
    inner class NativeBridge {
        @JavascriptInterface
        fun startTracking(token: String, sessionId: Int, callsign: String) {
            runOnUiThread {
                val args = TrackingArgs(token, sessionId, callsign)
                // Storing the arguments before starting the chain lets the asynchronous permission
                // answers find them.
                pendingTracking = args
                ensureLocationPermissions(args)
            }
        }
        @JavascriptInterface
        fun stopTracking() {
            runOnUiThread {
                // The stop intent is sent without any permission checks and does not touch
                // pendingTracking.
                startService(Intent(this@MainActivity, TrackingService::class.java).setAction("com.zaldalin.tracker.STOP"))
                sendStatus("off", -1, "Native GPS tracking gestopt. Je moet tracking hervatten om opnieuw deel te nemen.")
            }
        }
    }
}
