// The start: does the Flutter engine's part for the plug-in, under Robolectric as the Android host,
// and calls it as the Dart side would. mvn -q test -Dtest=ExampleApp -Dlat=37.98 -Dlng=23.73
package example

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Activity
import android.app.Notification
import android.content.ComponentName
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.location.LocationManager.NETWORK_PROVIDER
import android.os.Looper
import android.os.SystemClock
import gr.galrilix.flutter_location_plugin.FlutterLocationPlugin
import gr.galrilix.flutter_location_plugin.LocationService
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Runs as a JUnit test under Robolectric so that the Android calls the plugin makes have a host;
 * it only prints and asserts nothing.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleApp {
    /**
     * The plugin registers its method and stream handlers here on attach, and call and onListen
     * look them up by channel name, so onAttachedToEngine has to run first.
     */
    private val messenger = BinaryMessenger()

    /**
     * Replies, fixes and broadcasts posted to the main looper reach their callbacks only once this
     * runs them.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Prints whichever reply comes, prefixed with the method name. Idling afterwards lets replies
     * posted to the main looper arrive before the next call.
     */
    private fun call(method: String, arguments: Any? = null) {
        messenger.methodHandlers["gr.galrilix/location_plugin"]!!.onMethodCall(MethodCall(method, arguments),
            object : MethodChannel.Result {
                override fun success(result: Any?) = println("$method -> $result")
                override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                    println("$method -> error $errorCode: $errorMessage")
                override fun notImplemented() = println("$method -> not implemented")
            })
        idle()
    }

    @Test
    fun run() {
        // -Dlat and -Dlng on the command line move the simulated device, and without them these
        // defaults apply.
        val lat = System.getProperty("lat", "37.98").toDouble()
        val lng = System.getProperty("lng", "23.73").toDouble()
        val app = RuntimeEnvironment.getApplication()
        val engine = FlutterPluginBinding(app, messenger)
        val plugin = FlutterLocationPlugin()
        plugin.onAttachedToEngine(engine)
        plugin.onAttachedToActivity(ActivityPluginBinding(Robolectric.buildActivity(Activity::class.java).setup().get()))

        // The user grants location, and the system hands LocationService's binder to bindService.
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)
        // The service is built by hand and its binder registered for its component, so the
        // plugin's bindService connects to this instance.
        val service = Robolectric.buildService(LocationService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, LocationService::class.java), service.onBind(Intent()))
        val device = shadowOf(app.getSystemService(LocationManager::class.java))
        // Accuracy 0 in the request below becomes balanced priority, which the location client
        // serves from NETWORK_PROVIDER, so that provider must be on.
        device.setProviderEnabled(NETWORK_PROVIDER, true)
        val now = SystemClock.elapsedRealtimeNanos()
        // The second fix is stamped 1_000_000_000 ns later, one second after the first and the
        // same span as the interval of 1000 requested below.
        fun place(lat: Double, lng: Double, nanos: Long) = device.simulateLocation(Location(NETWORK_PROVIDER).apply {
            latitude = lat; longitude = lng; accuracy = 12f; elapsedRealtimeNanos = nanos
        }).also { idle() }
        // This fix comes before anyone listens, so it is the one #getLastKnownLocation can report.
        place(lat, lng, now)

        // Listening before updates are requested makes each later fix print as a location event.
        messenger.streamHandlers["gr.galrilix/location_events"]!!.onListen(null) { println("location event: $it") }
        call("#currentLocationPermission")
        call("#getLastKnownLocation")
        call("#requestLocationUpdates", mapOf("interval" to 1000, "smallestDisplacement" to 0.0, "accuracy" to 0,
            "notificationSettings" to mapOf("title" to "Tracking ($lat, $lng)", "channelId" to "tracking",
                "channelName" to "Location", "description" to "Sharing your location", "color" to "#1565C0",
                "smallIcon" to "ic_launcher")))
        // Prints the title of the notification the service last put in the foreground, or null if
        // there was none.
        println("notification: " + shadowOf(service).lastForegroundNotification?.extras?.getString(Notification.EXTRA_TITLE))
        place(lat + 0.001, lng + 0.001, now + 1_000_000_000)
        // Updates are removed before the engine detaches, so the last thing that happens is the
        // detach tearing down the channels.
        call("#removeLocationUpdates")
        plugin.onDetachedFromEngine(engine)
    }
}
