// Stand-in for Play services' fused location provider (com.google.android.gms.location), whose work
// is done by the Play services app, which can't be had here. It hands on to the platform's
// LocationManager: the priority picks the provider, and the Tasks are play-services-tasks' own.
package com.google.android.gms.location

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.CancellationSignal
import android.os.Looper
import com.google.android.gms.tasks.CancellationToken
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks

object LocationServices {
    @JvmStatic
    fun getFusedLocationProviderClient(context: Context) = FusedLocationProviderClient(context)
}

class FusedLocationProviderClient(private val context: Context) {
    private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val listeners = mutableMapOf<LocationCallback, LocationListener>()

    /** The Task is cancelled, so not successful, when the token is cancelled before a fix comes. */
    fun getCurrentLocation(priority: Int, token: CancellationToken): Task<Location> {
        val source = TaskCompletionSource<Location>(token)
        val signal = CancellationSignal()
        token.onCanceledRequested { signal.cancel() }
        locationManager.getCurrentLocation(provider(priority), signal, context.mainExecutor) { source.trySetResult(it) }
        return source.task
    }

    /** The newest fix that any provider last had, or null. */
    val lastLocation: Task<Location>
        get() = Tasks.forResult(locationManager.allProviders
            .mapNotNull { locationManager.getLastKnownLocation(it) }
            .maxByOrNull { it.elapsedRealtimeNanos })

    /** A null looper means the calling thread's, as with LocationManager. */
    fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper?): Task<Void> {
        val listener = LocationListener { callback.onLocationResult(LocationResult(it)) }
        listeners[callback] = listener
        locationManager.requestLocationUpdates(
            provider(request.priority), request.interval, request.smallestDisplacement, listener, looper)
        return Tasks.forResult(null)
    }

    fun removeLocationUpdates(callback: LocationCallback): Task<Void> {
        listeners.remove(callback)?.let(locationManager::removeUpdates)
        return Tasks.forResult(null)
    }

    private fun provider(priority: Int) = when (priority) {
        LocationRequest.PRIORITY_HIGH_ACCURACY -> LocationManager.GPS_PROVIDER
        LocationRequest.PRIORITY_NO_POWER -> LocationManager.PASSIVE_PROVIDER
        else -> LocationManager.NETWORK_PROVIDER
    }
}

class LocationRequest {
    internal var interval = 0L
    internal var smallestDisplacement = 0f
    internal var priority = PRIORITY_BALANCED_POWER_ACCURACY

    fun setInterval(millis: Long) = apply { interval = millis }

    /** LocationManager's listener form has no fastest interval: the interval alone paces updates. */
    fun setFastestInterval(millis: Long) = this

    fun setSmallestDisplacement(meters: Float) = apply { smallestDisplacement = meters }

    fun setPriority(priority: Int) = apply { this.priority = priority }

    companion object {
        const val PRIORITY_HIGH_ACCURACY = 100
        const val PRIORITY_BALANCED_POWER_ACCURACY = 102
        const val PRIORITY_LOW_POWER = 104
        const val PRIORITY_NO_POWER = 105
    }
}

abstract class LocationCallback {
    abstract fun onLocationResult(locationResult: LocationResult?)
}

class LocationResult(val lastLocation: Location)
