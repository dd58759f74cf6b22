/*
 * Runs a foreground service that shares the device's GPS position with a game server while it is
 * started. A START intent stores the server URL and the token, session and callsign extras, shows
 * an ongoing notification and asks for a GPS fix every second with no minimum distance. Each fix
 * is read on the main thread and passed to one background thread, which POSTs it as JSON to the
 * session's positions endpoint. Fixes that arrive before the first START are ignored because args
 * is still null. A STOP intent ends the updates, removes the notification and stops the service.
 */
package com.zaldalin.tracker

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.IBinder

import org.json.JSONObject

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

class TrackingService : Service(), LocationListener {
    companion object {
        private const val CHANNEL_ID = "tracking"
        private const val NOTIFICATION_ID = 1
    }

    /**
     * Empty until the first START, and replaced on each later START.
     */
    private var baseUrl = ""
    /**
     * Stays null until the first START, and onLocationChanged drops every fix while it is null.
     */
    private var args: MainActivity.TrackingArgs? = null
    // Fixes are sent one after another off the main thread.
    private val sender = Executors.newSingleThreadExecutor()

    /**
     * Binding is refused, so the service is driven only by the START and STOP intents sent to
     * onStartCommand.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    @SuppressLint("MissingPermission")
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val locationManager = getSystemService(LOCATION_SERVICE) as LocationManager
        // A null intent or any other action does nothing here but still returns START_NOT_STICKY.
        when (intent?.action) {
            "com.zaldalin.tracker.START" -> {
                baseUrl = intent.getStringExtra("baseUrl") ?: ""
                // A missing string extra becomes "" and a missing sessionId becomes 0.
                args = MainActivity.TrackingArgs(intent.getStringExtra("token") ?: "", intent.getIntExtra("sessionId", 0), intent.getStringExtra("callsign") ?: "")
                // This runs on every START with the same notification id, so a repeated START
                // reposts the one notification.
                startForeground(NOTIFICATION_ID, notification())
                // Registering the same listener again replaces its earlier request, so a second
                // START does not double the updates.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0f, this)
            }
            "com.zaldalin.tracker.STOP" -> {
                // This removes every request registered for this listener, including one left by
                // several STARTs.
                locationManager.removeUpdates(this)
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
            }
        }
        // With this flag the system does not recreate the service after its process is killed, so
        // tracking resumes only on a new START.
        return START_NOT_STICKY
    }

    /**
     * The channel is created on every call, and creating it again with the same id does not add a
     * second channel.
     */
    private fun notification(): Notification {
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(NotificationChannel(CHANNEL_ID, "Live GPS", NotificationManager.IMPORTANCE_LOW))
        return Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentTitle("Veldspel Live")
            .setContentText("Je positie wordt live gedeeld met de game.")
            .setOngoing(true)
            .build()
    }

    override fun onLocationChanged(location: Location) {
        // The fields are copied on the main thread, so a queued send keeps the URL and args in
        // force when its fix arrived, even if a later START changes them first.
        val url = baseUrl
        val args = args ?: return
        // The single worker sends fixes one at a time in arrival order, so a slow server makes the
        // queue grow.
        sender.execute { send(url, args, location) }
    }

    /**
     * For callsign Alfa at 52.1, 5.1 with accuracy 5, the body is
     * {"callsign":"Alfa","lat":52.1,"lng":5.1,"accuracy":5.0,"time":<fix time in ms>}.
     */
    private fun send(url: String, args: MainActivity.TrackingArgs, location: Location) {
        val body = JSONObject()
            .put("callsign", args.callsign)
            .put("lat", location.latitude)
            .put("lng", location.longitude)
            .put("accuracy", location.accuracy.toDouble())
            .put("time", location.time)
        try {
            val connection = URL("$url/api/sessions/${args.sessionId}/positions").openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Authorization", "Bearer ${args.token}")
            connection.setRequestProperty("Content-Type", "application/json")
            // Kotlin's toByteArray encodes the JSON text as UTF-8.
            connection.outputStream.use { it.write(body.toString().toByteArray()) }
            // Reading the response code makes the request complete. The status is not checked, so
            // any answer from the server counts as sent.
            connection.responseCode
            connection.disconnect()
        } catch (e: IOException) {
            // A fix that cannot be sent is dropped; tracking goes on with the next one.
        }
    }

    override fun onDestroy() {
        sender.shutdown()
        super.onDestroy()
    }
}
