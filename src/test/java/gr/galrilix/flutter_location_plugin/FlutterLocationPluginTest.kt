/*
 * Drives FlutterLocationPlugin under Robolectric the way the engine and the Dart side would. Each
 * test attaches the plugin to a fresh messenger and activity, then calls methods by name and
 * collects the replies into lists. It also listens on the two event channels and moves the shadow
 * LocationManager through provider changes and timed fixes. Replies and events only land once the
 * main looper is idled, so almost every helper idles after it acts. Geocoding replies are computed
 * off the main thread and need polling.
 */
package gr.galrilix.flutter_location_plugin

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.graphics.Color
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.location.LocationManager.GPS_PROVIDER
import android.location.LocationManager.NETWORK_PROVIDER
import android.location.LocationManager.PASSIVE_PROVIDER
import android.os.Bundle
import android.os.Looper
import android.provider.Settings
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.location.LocationRequest
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.time.Duration
import java.util.Locale
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * These names must match the channels the plugin registers, because call and listen look handlers
 * up by them.
 */
private const val METHODS = "gr.galrilix/location_plugin"
private const val EVENTS = "gr.galrilix/location_events"
private const val SERVICE_EVENTS = "gr.galrilix/location_service_events"

/** The platform's geocode provider for these tests, answering from a small table of its own. */
@Implements(Geocoder::class)
class TableGeocoder {
    /**
     * Only the listener forms of the lookup are replaced, and those are the ones GeocodingHelper
     * uses from TIRAMISU on.
     */
    @Implementation
    fun getFromLocationName(name: String, max: Int, listener: Geocoder.GeocodeListener) = answer(name, listener)

    @Implementation
    fun getFromLocation(lat: Double, lng: Double, max: Int, listener: Geocoder.GeocodeListener) =
        answer("$lat,$lng", listener)

    private fun answer(key: String, listener: Geocoder.GeocodeListener) {
        // The keys are place names or "lat,lng" strings built from Double.toString, so 37.975 and
        // 23.735 give "37.975,23.735". A key missing from the table calls onError instead of
        // answering.
        val place = mapOf("Syntagma" to Triple(37.975, 23.735, "Athens"), "37.975,23.735" to Triple(37.975, 23.735, "Athens"),
            "White Tower" to Triple(40.626, 22.948, "Thessaloniki"), "40.626,22.948" to Triple(40.626, 22.948, "Thessaloniki"))[key]
            ?: return listener.onError("no geocoder service")
        // Only latitude, longitude, locality and countryCode are set, so every other address field
        // stays empty.
        listener.onGeocode(mutableListOf(Address(Locale.ENGLISH).apply {
            latitude = place.first; longitude = place.second; locality = place.third; countryCode = "GR"
        }))
    }
}

@RunWith(RobolectricTestRunner::class)
class FlutterLocationPluginTest {
    /**
     * JUnit builds a new instance for each test, so every test gets its own messenger, activity
     * and plugin, attached in attach.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val messenger = BinaryMessenger()
    private val engine = FlutterPluginBinding(app, messenger)
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val binding = ActivityPluginBinding(activity)
    private val plugin = FlutterLocationPlugin()
    /**
     * Provider state and simulated fixes all go through this shadow of the app's LocationManager.
     */
    private val device = shadowOf(app.getSystemService(LocationManager::class.java))

    @Before
    fun attach() {
        plugin.onAttachedToEngine(engine)
        plugin.onAttachedToActivity(binding)
    }

    /**
     * Advances the main looper's clock by millis and runs whatever falls due, so 0 runs only the
     * tasks due now.
     */
    private fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** Calls a method as the Dart side does; the list holds each reply that came. */
    private fun call(method: String, arguments: Any? = null, settle: Boolean = true): List<Any?> {
        val replies = mutableListOf<Any?>()
        messenger.methodHandlers[METHODS]!!.onMethodCall(MethodCall(method, arguments), object : MethodChannel.Result {
            override fun success(result: Any?) { replies.add(result) }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { replies.add("error $errorCode") }
            override fun notImplemented() { replies.add("notImplemented") }
        })
        // With settle false, tasks posted by the call, such as a service connection, stay queued.
        if (settle) idle()
        return replies
    }

    /** Waits for a reply computed off the main thread. */
    private fun awaitReply(replies: List<Any?>): Any? {
        // Polls up to 500 times, about five seconds, idling after each sleep. single() throws if
        // no reply came or if more than one did.
        repeat(500) { if (replies.isEmpty()) { Thread.sleep(10); idle() } }
        return replies.single()
    }

    /**
     * Idling after onListen lets any value sent at subscription reach the list.
     */
    private fun listen(channel: String) = mutableListOf<Any?>().also { events ->
        messenger.streamHandlers[channel]!!.onListen(null) { events.add(it) }
        idle()
    }

    private fun grant() = shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION)

    /**
     * forEach returns Unit, so also runs a single idle after all three providers are off.
     */
    private fun allProvidersOff() = listOf(PASSIVE_PROVIDER, NETWORK_PROVIDER, GPS_PROVIDER)
        .forEach { device.setProviderEnabled(it, false) }.also { idle() }

    /** A fix taken at the given time since boot, which paces the updates. */
    private fun fix(provider: String, lat: Double, millis: Long = 0) = device.simulateLocation(Location(provider).apply {
        // Longitude is half the latitude so that fixMap can rebuild the expected map from one
        // number. For example, 1000 ms becomes 1_000_000_000 ns since boot.
        latitude = lat; longitude = lat / 2; accuracy = 5f; speed = 1.5f; elapsedRealtimeNanos = millis * 1_000_000
    }).also { idle() }

    /**
     * The reply map carries accuracy and speed as Float, so they have to be 5f and 1.5f here to
     * compare equal.
     */
    private fun fixMap(lat: Double) = mapOf("lat" to lat, "lng" to lat / 2, "accuracy" to 5f, "speed" to 1.5f, "isMock" to false)

    @Test
    fun attachSetsTheChannelsAndDetachStopsTheBroadcastsAndTheService() {
        assertEquals(setOf(METHODS), messenger.methodHandlers.keys)
        assertEquals(setOf(EVENTS, SERVICE_EVENTS), messenger.streamHandlers.keys)
        val next = Robolectric.buildActivity(Activity::class.java).setup().get()
        // After a reattach, settings have to open from the new activity, which shows that the
        // plugin dropped the old one.
        plugin.onReattachedToActivityForConfigChanges(ActivityPluginBinding(next))
        call("#openLocationSettings")
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(next).nextStartedActivity.action)

        val service = startUpdates()
        val states = listen(SERVICE_EVENTS)
        val events = listen(EVENTS)
        // After detach, neither the GPS fix nor the providers going off reaches either stream, and
        // the service ends up stopped.
        plugin.onDetachedFromEngine(engine)
        fix(GPS_PROVIDER, 1.0, 1000)
        allProvidersOff()
        assertEquals(listOf<Any?>(true), states)
        assertEquals(listOf<Any?>(), events)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun currentPermissionIsZeroOnlyWithFineLocation() {
        // With no permissions granted the reply is 1, and it turns to 0 once both location
        // permissions are granted.
        assertEquals(listOf<Any?>(1), call("#currentLocationPermission"))
        grant()
        assertEquals(listOf<Any?>(0), call("#currentLocationPermission"))
    }

    @Test
    fun requestPermissionAsksTheActivityAndAnswersFromTheResult() {
        val states = listen(SERVICE_EVENTS)
        // Delivers the same request code and permission order that the activity was asked with to
        // every listener registered on the binding, as the host would.
        fun answer(vararg results: Int) = binding.requestPermissionsResultListeners
            .forEach { it.onRequestPermissionsResult(153489, arrayOf(ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION), results) }

        val denied = call("#requestPermission")
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(153489, asked.requestCode)
        assertArrayEquals(arrayOf(ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION), asked.requestedPermissions)
        // Nothing has been replied yet, because the call waits for the permission result.
        assertEquals(listOf<Any?>(), denied)
        answer(PERMISSION_DENIED, PERMISSION_DENIED)
        assertEquals(listOf<Any?>(1), denied)
        // The services stream gives true on listen, and a second true has arrived by the time the
        // denial is answered.
        assertEquals(listOf<Any?>(true, true), states)
        val approximateOnly = call("#requestPermission")
        answer(PERMISSION_GRANTED, PERMISSION_DENIED)
        // Coarse granted without fine still replies 1, the same as a full denial.
        assertEquals(listOf<Any?>(1), approximateOnly)

        val providerOn = call("#requestPermission")
        answer(PERMISSION_GRANTED, PERMISSION_GRANTED)
        assertEquals(listOf<Any?>(0), providerOn)
        allProvidersOff()
        val noneOn = call("#requestPermission")
        answer(PERMISSION_GRANTED, PERMISSION_GRANTED)
        // With both granted but every provider off, the reply is 6 instead of 0.
        assertEquals(listOf<Any?>(6), noneOn)

        grant()
        // Once the permissions are already granted the reply comes without any answer call, and it
        // stays 6 while the providers are off.
        assertEquals(listOf<Any?>(6), call("#requestPermission"))
    }

    @Test
    fun openLocationSettingsStartsTheSettingsActivity() {
        assertEquals(listOf<Any?>(null), call("#openLocationSettings"))
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    @Config(shadows = [TableGeocoder::class])
    fun geocodeAddressGivesThePlaceFoundOrErrorOne() {
        // The lang argument does not change what TableGeocoder answers, and a name it lacks comes
        // back as error code 1.
        assertEquals(mapOf("lat" to 37.975, "lng" to 23.735), awaitReply(call("#geocodeAddress", mapOf("address" to "Syntagma", "lang" to "en"))))
        assertEquals(mapOf("lat" to 40.626, "lng" to 22.948), awaitReply(call("#geocodeAddress", mapOf("address" to "White Tower", "lang" to "el"))))
        assertEquals("error 1", awaitReply(call("#geocodeAddress", mapOf("address" to "Atlantis", "lang" to "en"))))
    }

    @Test
    @Config(shadows = [TableGeocoder::class])
    fun geocodeLocationGivesTheAddressFoundOrErrorOne() {
        // Only locality and countryCode come from the table, and the other five keys are present
        // with null values.
        assertEquals(
            mapOf("addressLine" to null, "thoroughfare" to null, "subThoroughfare" to null, "locality" to "Athens",
                "postalCode" to null, "countryName" to null, "countryCode" to "GR"),
            awaitReply(call("#geocodeLocation", mapOf("lat" to 37.975, "lng" to 23.735, "lang" to "en"))))
        val north = awaitReply(call("#geocodeLocation", mapOf("lat" to 40.626, "lng" to 22.948, "lang" to "en")))
        assertEquals("Thessaloniki", (north as Map<*, *>)["locality"])
        // "0.0,0.0" is not in the table, so the lookup ends in the geocoder error.
        assertEquals("error 1", awaitReply(call("#geocodeLocation", mapOf("lat" to 0.0, "lng" to 0.0, "lang" to "en"))))
    }

    @Test
    fun lastKnownLocationIsTheCurrentFixElseTheLastOneElseNull() {
        device.setProviderEnabled(NETWORK_PROVIDER, true)
        // With no fix anywhere and an argument of 100, advancing the looper by 200 ms gives a null
        // reply.
        val none = call("#getLastKnownLocation", 100)
        idle(200)
        assertEquals(listOf<Any?>(null), none)

        fix(GPS_PROVIDER, 10.0)
        // A Long argument is accepted as well, and with a GPS fix already known the reply after
        // 200 ms is that fix.
        val last = call("#getLastKnownLocation", 100L)
        idle(200)
        assertEquals(listOf<Any?>(fixMap(10.0)), last)

        // Without an argument the reply is the new network fix at 20.0, not the GPS fix at 10.0
        // that was already known.
        val current = call("#getLastKnownLocation")
        fix(NETWORK_PROVIDER, 20.0)
        assertEquals(listOf<Any?>(fixMap(20.0)), current)
    }

    /**
     * Accuracy 2 becomes PRIORITY_HIGH_ACCURACY, as the settings test shows, and the location
     * client serves that from GPS_PROVIDER, which is why the fixes below use GPS. The binder is
     * registered before the call so that bindService connects to this service instance.
     */
    private fun startUpdates(settle: Boolean = true): LocationService {
        val service = Robolectric.buildService(LocationService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, LocationService::class.java), service.onBind(Intent()))
        grant()
        val notification = mapOf("title" to "Tracking", "channelId" to "tracking", "channelName" to "Location",
            "description" to "On the move", "color" to "#FF0000", "smallIcon" to "ic_launcher")
        assertEquals(listOf<Any?>(null), call("#requestLocationUpdates",
            mapOf("interval" to 1000, "smallestDisplacement" to 0.0, "accuracy" to 2, "notificationSettings" to notification), settle))
        return service
    }

    @Test
    fun locationUpdatesSendEveryFixWithTheServiceInTheForeground() {
        // Without the permissions the request fails, and the message is reported as the error
        // code.
        assertEquals(listOf<Any?>("error Must have location permissions granted"),
            call("#requestLocationUpdates", mapOf("interval" to 0, "smallestDisplacement" to 0.0, "accuracy" to 0)))
        val service = startUpdates()
        // The fix at 1500 ms, only 500 ms after this one, is missing from the events, while the
        // one at 2000 ms arrives under the 1000 ms interval.
        fix(GPS_PROVIDER, 1.0, 1000) // kept for the listener to come
        val events = listen(EVENTS)
        fix(GPS_PROVIDER, 2.0, 1500)
        fix(GPS_PROVIDER, 3.0, 2000)
        assertEquals(listOf<Any?>(fixMap(1.0), fixMap(3.0)), events)
        assertTrue(shadowOf(service).lastForegroundNotification != null)
    }

    @Test
    fun notificationCarriesTheSettingsAndOpensTheActivity() {
        val notification = shadowOf(startUpdates()).lastForegroundNotification
        assertEquals("Tracking", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("On the move", notification.extras.getString(Notification.EXTRA_TEXT))
        // The "#FF0000" colour string from the settings is parsed into Color.RED.
        assertEquals(Color.RED, notification.color)
        val channel = app.getSystemService(NotificationManager::class.java)!!.getNotificationChannel(notification.channelId)
        assertEquals(listOf("tracking", "Location", "On the move"), listOf(channel.id, channel.name, channel.description))
        // Tapping the notification opens the activity the plugin was attached to.
        assertEquals(Activity::class.java.name, shadowOf(notification.contentIntent).savedIntent.component!!.className)
    }

    @Test
    fun removeLocationUpdatesStopsTheFixesAndTheService() {
        val service = startUpdates()
        val events = listen(EVENTS)
        // The removal replies null, a later fix reaches no listener, and the service leaves the
        // foreground and stops itself.
        assertEquals(listOf<Any?>(null), call("#removeLocationUpdates"))
        fix(GPS_PROVIDER, 3.0, 5000)
        assertEquals(listOf<Any?>(), events)
        assertTrue(shadowOf(service).isForegroundStopped)
        assertTrue(shadowOf(service).isStoppedBySelf)

        // Removed before the service's connection comes: that connection stops the service.
        val late = startUpdates(settle = false)
        // The service connection is still queued when the removal runs, and the idle in call then
        // delivers it, which stops the service.
        call("#removeLocationUpdates")
        assertTrue(shadowOf(late).isStoppedBySelf)
    }

    @Test
    fun googleServicesAvailabilityComesFromTheDevicePackages() {
        // The app's metadata declares the library's own version code, so the answer depends on the
        // installed packages alone: SERVICE_INVALID before the package is installed and
        // SERVICE_MISSING after.
        app.applicationInfo.metaData = Bundle().apply {
            putInt("com.google.android.gms.version", GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE)
        }
        assertEquals(listOf<Any?>(ConnectionResult.SERVICE_INVALID), call("#googleServicesAvaibility"))
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.android.vending" })
        assertEquals(listOf<Any?>(ConnectionResult.SERVICE_MISSING), call("#googleServicesAvaibility"))
    }

    @Test
    fun moveActivityToBackAnswersWhatTheActivityDid() {
        // The reply is the value that moveTaskToBack returned on the activity.
        assertEquals(listOf<Any?>(true), call("#moveActivityToBack"))
        assertTrue(shadowOf(activity).isTaskMovedToBack)
    }

    @Test
    fun unknownMethodIsNotImplemented() {
        // Any method name the plugin does not handle gets the notImplemented reply.
        assertEquals(listOf<Any?>("notImplemented"), call("#unknown"))
    }

    @Test
    fun servicesStreamGivesTheStateOnListenAndOnEachProviderChange() {
        // Listening sends true at once, and turning every provider off sends false as the last
        // state.
        val states = listen(SERVICE_EVENTS)
        allProvidersOff()
        assertEquals(true, states.first())
        assertEquals(false, states.last())
    }

    @Test
    fun settingsMapAccuracyToPriorityAndParseTheColour() {
        // Accuracy values 0 to 4 map in order to balanced, low power, high, no power and balanced,
        // so 4 falls back to the same priority as 0.
        val priorities = (0..4).map {
            LocationUpdatesSettings.fromMap(app, mapOf("accuracy" to it, "interval" to 1, "smallestDisplacement" to 0.0)).accuracy
        }
        assertEquals(listOf(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY, LocationRequest.PRIORITY_LOW_POWER,
            LocationRequest.PRIORITY_HIGH_ACCURACY, LocationRequest.PRIORITY_NO_POWER,
            LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY), priorities)
        // An icon name with no drawable resource gives resource id 0, and "#00FF00" parses to
        // Color.GREEN.
        val settings = NotificationSettings.fromMap(app, mapOf("channelId" to "c", "channelName" to "n", "color" to "#00FF00", "smallIcon" to "none"))
        assertEquals(Color.GREEN, settings.color)
        assertEquals(0, settings.smallIconResId)
    }
}
