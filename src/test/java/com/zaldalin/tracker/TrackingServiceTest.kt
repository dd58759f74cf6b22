/*
 * Tests TrackingService against a loopback HTTP server that records each request it receives. Each
 * test instance grants fine location, then builds and starts the service with START aimed at that
 * server. Tests then feed simulated GPS fixes and read back what the server received. Sends run on
 * the service's own thread, so received waits up to five seconds for each one.
 */
package com.zaldalin.tracker

import android.Manifest
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper

import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

import java.net.ServerSocket
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class TrackingServiceTest {
    /**
     * Field initializers run in order, so the permission is granted before the service below is
     * created and started.
     */
    private val app = RuntimeEnvironment.getApplication().also { shadowOf(it).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION) }
    private val locations = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
    private val server = GameServerStub()
    /**
     * startCommand(0, 1) runs onStartCommand with START, so GPS updates are already registered
     * when each test begins.
     */
    private val controller = Robolectric.buildService(TrackingService::class.java, start(server.baseUrl)).create().startCommand(0, 1)
    private var fixTime = 1_000_000L

    @After fun closeServer() = server.close()

    private fun start(baseUrl: String) = Intent("com.zaldalin.tracker.START")
        .putExtra("baseUrl", baseUrl).putExtra("token", "tok").putExtra("sessionId", 7).putExtra("callsign", "Alfa")

    private fun fix(lat: Double, lng: Double) {
        // Each fix is 10 s later than the last. The first has time 1_010_000 ms and
        // elapsedRealtimeNanos 1_010_000_000_000, the same instant in nanoseconds.
        fixTime += 10_000
        locations.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = lat; longitude = lng; accuracy = 5f; time = fixTime; elapsedRealtimeNanos = fixTime * 1_000_000 })
        // Idling the main looper delivers the fix to the service's listener, which queues the
        // send.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * A send that does not arrive within 5 s fails the test through `!!`.
     */
    private fun received() = server.posts.poll(5, TimeUnit.SECONDS)!!

    @Test
    fun sendsEveryFixToTheGameServer() {
        assertNotNull(shadowOf(controller.get()).lastForegroundNotification)
        assertFalse(shadowOf(controller.get()).isForegroundStopped)
        // Two fixes must give two POSTs in order, each with the session path, bearer token and the
        // fix's coordinates.
        for ((lat, lng) in listOf(52.1 to 5.1, 52.2 to 5.2)) {
            fix(lat, lng)
            val post = received()
            assertEquals("/api/sessions/7/positions", post.path)
            assertEquals("Bearer tok", post.authorization)
            val body = JSONObject(post.body)
            assertEquals("Alfa", body.getString("callsign"))
            assertEquals(lat, body.getDouble("lat"), 0.0)
            assertEquals(lng, body.getDouble("lng"), 0.0)
        }
    }

    @Test
    fun aFailedSendKeepsTrackingAndARestartDoesNotDoubleUpdates() {
        // The socket is closed as soon as its free port is read, so nothing listens there and the
        // send to it fails.
        val closedPort = ServerSocket(0).use { it.localPort }
        controller.withIntent(start("http://localhost:$closedPort")).startCommand(0, 2)
        // This fix goes to the closed port and is dropped, while the service keeps its updates.
        fix(52.3, 5.3)
        controller.withIntent(start(server.baseUrl)).startCommand(0, 3)
        fix(52.4, 5.4)
        // After the third START, the one fix gives exactly one POST. The empty 500 ms poll shows
        // the repeated STARTs did not add a second listener, and the dropped fix was never sent.
        assertEquals(52.4, JSONObject(received().body).getDouble("lat"), 0.0)
        assertNull(server.posts.poll(500, TimeUnit.MILLISECONDS))
    }

    @Test
    fun stopRemovesUpdatesAndLeavesTheForeground() {
        // STOP goes through the same controller, so it acts on the service that START set up.
        controller.withIntent(Intent("com.zaldalin.tracker.STOP")).startCommand(0, 2)
        // No listener may remain after STOP, and the notification must be removed along with
        // leaving the foreground.
        assertTrue(locations.getLocationUpdateListeners().isEmpty())
        assertTrue(shadowOf(controller.get()).isForegroundStopped)
        assertTrue(shadowOf(controller.get()).notificationShouldRemoved)
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
    }
}
