/*
 * Serves a Flutter plugin's location calls on Android: permission checks and requests, one-shot
 * fixes, continuous updates, geocoding, settings and Google Play services status. It sends
 * location fixes and whether a location provider is on back to Dart over two event channels.
 * onAttachedToEngine stores the application context, wires up the channels and registers the
 * providers-changed receiver, and onAttachedToActivity stores the activity that permission dialogs
 * and settings screens need. Continuous updates register a fused callback and, when notification
 * settings are given, also bind and start a foreground LocationService that serviceConnection
 * configures. stopTracking undoes both, and a permission request parks its Result in
 * locationPermOp until onRequestPermissionsResult answers it.
 */
package gr.galrilix.flutter_location_plugin

import android.Manifest
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.provider.Settings
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.CancellationTokenSource
import helpers.EventStreamHandler
import helpers.GeocodingHelper
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.PluginRegistry
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * CoroutineScope is delegated to a MainScope, so coroutines launched by method handlers resume on
 * the main thread and are cancelled together in onDetachedFromEngine.
 */
class FlutterLocationPlugin : FlutterPlugin, MethodCallHandler, ActivityAware,
    PluginRegistry.RequestPermissionsResultListener, CoroutineScope {

    companion object {
        /**
         * Coarse and fine are asked for together, but only the fine grant decides every answer.
         */
        private val LOCATION_PERMISSIONS =
            arrayOf(
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION
            )
        /**
         * Matched in onRequestPermissionsResult so that results of other permission requests on
         * the same activity are passed over and get false.
         */
        private const val LOCATION_PERMISSION_REQUEST_CODE = 153489

        /**
         * Fix callbacks are posted through this handler so each event is sent on the main looper,
         * the thread Flutter channels are used from.
         */
        private val mainHandler = Handler(Looper.getMainLooper())
    }

    private val scope = MainScope()
    /**
     * Set only in onServiceConnected, and cleared by stopService and onServiceDisconnected.
     */
    private var locationService: LocationService? = null
    /**
     * Assigned in onAttachedToActivity and reassigned on reattach, so any call that uses it before
     * an activity attaches throws UninitializedPropertyAccessException.
     */
    private lateinit var activity: Activity
    private lateinit var context: Context
    override val coroutineContext: CoroutineContext
        get() = scope.coroutineContext

    /**
     * Non-null means the current update request wants a foreground service; serviceConnection
     * reads it when the binding arrives.
     */
    private var notificationSettings: NotificationSettings? = null
    private val locationEvents = EventStreamHandler<Map<String, Any>>(true)
    /**
     * Lazy, so the helper is built only after onAttachedToEngine has set context.
     */
    private val geocoder: GeocodingHelper by lazy { GeocodingHelper(context) }

    /**
     * Assigned only in handleRequestPermission, and a second request made before the first is
     * answered replaces it.
     */
    private lateinit var locationPermOp: PendingOp

    /**
     * Carries the Boolean from isLocationEnabled, and it is also handed
     * dispatchLocationServicesState as a function reference.
     */
    private val serviceEvents = EventStreamHandler<Boolean>(true, ::dispatchLocationServicesState)

    /**
     * Callback removal, service teardown and clearing the settings all happen together, so Dart's
     * removeLocationUpdates and engine detach leave nothing running.
     */
    private fun stopTracking() {
        removeLocationCallback()
        stopService()
        notificationSettings = null
    }

    private fun stopService() {
        locationService?.stopForegroundService()
        // A service is held only once its connection came, so only then is there a binding to drop.
        locationService?.let { context.unbindService(serviceConnection) }
        // Clearing the reference makes a repeated call a no-op.
        locationService = null
    }

    /**
     * Called from the providers receiver, after each permission result, and through serviceEvents,
     * so listeners see the state as it is now.
     */
    private fun dispatchLocationServicesState() {
        val isEnabled = isLocationEnabled()
        serviceEvents.send(isEnabled)
    }

    /**
     * Holds the call and result of an operation that finishes in a later callback; only result is
     * read.
     */
    data class PendingOp(
        val call: MethodCall? = null,
        val result: Result? = null,
    )

    /**
     * Tries a fresh balanced-power fix first and falls back to the cached last location, answering
     * null if neither gives one. With a null timeout the token is cancelled after 5000 ms. A
     * cancelled or failed task is not successful, so it also falls through to the cached location.
     */
    private fun handleGetLastKnownLocation(result: Result, timeoutMs: Long?) {
        val source = CancellationTokenSource()
        // Cancels the current-location request once the timeout has passed
        val timeoutJob = launch {
            delay(timeoutMs ?: TimeUnit.SECONDS.toMillis(5))
            source.cancel()
        }
        fusedClient.getCurrentLocation(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY, source.token)
            .addOnCompleteListener {
                if (it.isSuccessful && it.result != null) {
                    result.success(toLocationMap(it.result!!))
                    // The fix came in time, so the pending timeout is no longer needed.
                    timeoutJob.cancel()
                } else {
                    fusedClient.lastLocation.addOnCompleteListener {
                        if (it.isSuccessful) {
                            if (it.result != null) {
                                result.success(toLocationMap(it.result!!))
                            } else {
                                result.success(null)
                            }
                        } else {
                            result.success(null)
                        }
                        // If the timeout already fired, cancelling the finished job does nothing.
                        timeoutJob.cancel()
                    }
                }
            }
    }

    /**
     * Answers the raw status int, where 0 (ConnectionResult.SUCCESS) means services are usable and
     * other values name the problem.
     */
    private fun handleGoogleServicesAvailability(result: Result) {
        val googleApiAvaibility = GoogleApiAvailability.getInstance()
        val status = googleApiAvaibility.isGooglePlayServicesAvailable(context)
        result.success(status)
    }

    /**
     * Without fine permission it answers an error and registers nothing.
     */
    private fun handleRequestLocationUpdates(call: MethodCall, result: Result) {
        if (ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_DENIED
        ) {
            result.error(
                "Must have location permissions granted",
                "1",
                null
            )
            return
        }

        // Dropping any earlier callback makes a repeated request replace the subscription instead
        // of adding a second one.
        removeLocationCallback()

        val locationOptions = LocationUpdatesSettings.fromMap(context, call.arguments())
        notificationSettings = locationOptions.notificationSettings

        // Interval is also used as the fastest interval, so fixes requested by other apps are not
        // delivered to this one more often than asked.
        val locationRequest = LocationRequest()
            .setInterval(locationOptions.interval)
            .setFastestInterval(locationOptions.interval)
            .setSmallestDisplacement(locationOptions.smallestDisplacement)
            .setPriority(locationOptions.accuracy)

        // Only the newest fix of each delivered batch is sent.
        locationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult?) {
                locationResult?.let {
                    val locationMap = toLocationMap(it.lastLocation)
                    mainHandler.post { locationEvents.send(locationMap) }
                }
            }
        }

        fusedClient.requestLocationUpdates(locationRequest, locationCallback!!, null)

        // Flag 0 leaves out BIND_AUTO_CREATE, so the binding does not create the service itself.
        // startForegroundService creates it, and then onServiceConnected follows.
        if (notificationSettings != null) {
            val serviceIntent = Intent(context, LocationService::class.java)
            context.bindService(serviceIntent, serviceConnection, 0)
            ContextCompat.startForegroundService(context, serviceIntent)
        }
        // Answers at once, without waiting for the service to connect or for a first fix.
        result.success(null)
    }

    /**
     * Shows the dialog only when fine location is denied. Otherwise it answers 0 if a network or
     * GPS provider is on and 6 if not, the same codes onRequestPermissionsResult uses.
     */
    private fun handleRequestPermission(result: Result) {
        if (ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_DENIED
        ) {
            // The Result is parked here and answered in onRequestPermissionsResult.
            locationPermOp = PendingOp(result = result)
            ActivityCompat.requestPermissions(
                activity, LOCATION_PERMISSIONS, LOCATION_PERMISSION_REQUEST_CODE
            )
        } else {
            val value = if (isLocationEnabled()) 0 else 6
            result.success(value)
        }
    }

    private fun isLocationEnabled(): Boolean {
        // getProviders(true) returns only enabled providers. The passive provider doesn't count,
        // since it only passes on fixes that the others take.
        return locationManager.getProviders(true)
            .any { provider ->
                provider == LocationManager.NETWORK_PROVIDER
                        || provider == LocationManager.GPS_PROVIDER
            }
    }

    private val locationManager by lazy { context.getSystemService(Context.LOCATION_SERVICE) as LocationManager }

    /**
     * Registered on the application context in onAttachedToEngine and unregistered in
     * onDetachedFromEngine, so Dart hears when the user turns providers on or off.
     */
    private val providersReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action == LocationManager.PROVIDERS_CHANGED_ACTION) {
                dispatchLocationServicesState()
            }
        }
    }

    /**
     * Accuracy and speed are Floats and isFromMockProvider a Boolean, all sent as they are in one
     * map per fix.
     */
    private fun toLocationMap(location: Location): Map<String, Any> {
        return mapOf(
            "lat" to location.latitude,
            "lng" to location.longitude,
            "accuracy" to location.accuracy,
            "speed" to location.speed,
            "isMock" to location.isFromMockProvider
        )
    }

    private val fusedClient: FusedLocationProviderClient by lazy {
        LocationServices.getFusedLocationProviderClient(context)
    }

    /**
     * Non-null exactly while continuous updates are registered with fusedClient.
     */
    private var locationCallback: LocationCallback? = null

    private fun removeLocationCallback() {
        locationCallback?.let {
            fusedClient.removeLocationUpdates(it)
            locationCallback = null
        }
    }

    /**
     * The listener must be added so this plugin receives the permission dialog's outcome.
     */
    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        binding.addRequestPermissionsResultListener(this)
        activity = binding.activity
    }

    override fun onAttachedToEngine(binding: FlutterPluginBinding) {
        context = binding.applicationContext
        // These channel names must match the ones used on the Dart side.
        val methodChannel = MethodChannel(binding.binaryMessenger, "gr.galrilix/location_plugin", )
        val eventLocationUpdatesChannel =
            EventChannel(binding.binaryMessenger, "gr.galrilix/location_events")
        val serviceEventsChannel =
            EventChannel(binding.binaryMessenger, "gr.galrilix/location_service_events")
        methodChannel.setMethodCallHandler(this)
        eventLocationUpdatesChannel.setStreamHandler(locationEvents)
        serviceEventsChannel.setStreamHandler(serviceEvents)
        binding.applicationContext.registerReceiver(
            providersReceiver, IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION)
        )
    }

    override fun onDetachedFromActivity() {}

    override fun onDetachedFromActivityForConfigChanges() {}

    /**
     * The receiver goes first, then tracking, then the scope, so cancelled geocoding coroutines
     * are the last thing to stop.
     */
    override fun onDetachedFromEngine(binding: FlutterPluginBinding) {

        binding.applicationContext.unregisterReceiver(providersReceiver)
        stopTracking()
        scope.cancel()
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "#currentLocationPermission" -> {
                if (ActivityCompat.checkSelfPermission(
                        context,
                        Manifest.permission.ACCESS_FINE_LOCATION
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    result.success(0)
                } else {
                    result.success(1)
                }
            }
            "#requestPermission" -> {
                handleRequestPermission(result)
            }
            "#openLocationSettings" -> {
                // Answers null right away. Any provider change the user then makes reaches Dart
                // through providersReceiver, not this result.
                val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                activity.startActivity(intent)
                result.success(null)
            }
            "#geocodeAddress" -> {
                // Arguments must hold "address" and "lang" as strings; a missing or mistyped value
                // throws here in the handler, before any coroutine starts.
                val args = call.arguments<Map<String, Any>>()
                val address = args?.get("address") as String
                val lang = args["lang"] as String
                // Geocoding runs on the IO dispatcher and the answer is given back on the main
                // thread; an IOException maps to code "1", any other exception to "2".
                launch {
                    try {
                        val locationData =
                            withContext(Dispatchers.IO) { geocoder.geocodeAddress(address, lang) }
                        result.success(locationData)
                    } catch (e: IOException) {
                        result.error("1", e.localizedMessage, null)
                    } catch (e: Exception) {
                        result.error("2", e.localizedMessage, null)
                    }
                }
            }
            "#geocodeLocation" -> {
                val args = call.arguments<Map<String, Any>>()
                // "lat" and "lng" must arrive as Doubles, and "lang" as a String.
                val lat = args?.get("lat") as Double
                val lng = args["lng"] as Double
                val lang = args["lang"] as String
                launch {
                    try {
                        val adressData = withContext(Dispatchers.IO) { geocoder.geocodeLocation(lat, lng, lang) }
                        result.success(adressData)
                    } catch (e: IOException) {
                        result.error("1", e.localizedMessage, null)
                    } catch (e: Exception) {
                        result.error("2", e.localizedMessage, null)
                    }
                }
            }
            "#getLastKnownLocation" -> {
                // The argument is a timeout in milliseconds, an Integer or a Long as its size needs,
                // and null selects the default.
                handleGetLastKnownLocation(result, (call.arguments as Number?)?.toLong())
            }
            "#requestLocationUpdates" -> {
                handleRequestLocationUpdates(call, result)
            }
            "#removeLocationUpdates" -> {
                stopTracking()
                result.success(null)
            }
            "#googleServicesAvaibility" -> {
                handleGoogleServicesAvailability(result)
            }
            "#moveActivityToBack" -> {
                // Answers whether the task was actually moved to the back.
                result.success(activity.moveTaskToBack(true))
            }
            else -> result.notImplemented()
        }
    }

    /**
     * Links the bound LocationService to the tracking state; only one binding at a time is
     * expected.
     */
    private val serviceConnection: ServiceConnection = object : ServiceConnection {

        override fun onServiceConnected(name: ComponentName, binder: IBinder) {
            // The binder must be LocationService's own LocationBinder, since the service is local
            // to this process.
            locationService = (binder as LocationService.LocationBinder).getService()
            val service = locationService!!
            service.activity = activity.javaClass
            // notificationSettings is assigned before bindService in handleRequestLocationUpdates
            // and is read here. stopTracking clears it, so a connection that comes after it stops
            // the service instead.
            notificationSettings?.let { service.startNotificationForeground(it) } ?: stopService()
        }

        // Called when the service's process goes away without an unbind, so stopService will not
        // try to unbind a lost binding.
        override fun onServiceDisconnected(name: ComponentName) {
            locationService = null
        }
    }

    /**
     * Re-registers the listener and takes the new activity after a configuration change.
     */
    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        binding.addRequestPermissionsResultListener(this)
        activity = binding.activity
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ): Boolean {
        // For example, permissions [COARSE, FINE] with grants [GRANTED, DENIED] picks index 1,
        // finds DENIED and answers 1.
        if (requestCode == LOCATION_PERMISSION_REQUEST_CODE) {
            // Only ACCESS_FINE_LOCATION decides the outcome, as every other call checks it, so
            // approximate location alone counts as denied. So does an empty array, as after an
            // interrupted dialog.
            val granted: Boolean = grantResults.getOrNull(
                permissions.indexOf(Manifest.permission.ACCESS_FINE_LOCATION)) == PackageManager.PERMISSION_GRANTED

            if (granted) {

                if (!isLocationEnabled()) {
                    locationPermOp.result?.success(6)
                } else {
                    locationPermOp.result?.success(0)
                }
            } else {
                locationPermOp.result?.success(1)
            }

            // A grant can change what Dart can do, so the current provider state is sent again
            // after each dialog.
            dispatchLocationServicesState()

            // Returning true marks this result as handled by this plugin.
            return true
        }
        return false
    }
}
