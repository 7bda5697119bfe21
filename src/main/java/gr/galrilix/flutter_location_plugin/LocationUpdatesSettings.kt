/*
 * Converts a key-value map into location update settings: interval widens from Int to Long,
 * displacement narrows from Double to Float, and the accuracy index becomes a LocationRequest
 * priority.
 */
package gr.galrilix.flutter_location_plugin

import android.content.Context

import com.google.android.gms.location.LocationRequest

data class LocationUpdatesSettings(val interval: Long,
                                   val smallestDisplacement: Float,
                                   val accuracy: Int,
                                   val notificationSettings: NotificationSettings?)
{
    companion object LocationUpdatesSettingsFactory {

        // Maps the plugin's accuracy index to a location request priority
        private fun accuracyToPriority(accuracy: Int) = when (accuracy) {
            0 -> LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY
            1 -> LocationRequest.PRIORITY_LOW_POWER
            2 -> LocationRequest.PRIORITY_HIGH_ACCURACY
            3 -> LocationRequest.PRIORITY_NO_POWER
            else -> LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY
        }

        /**
         * Needs accuracy and interval as Int and smallestDisplacement as Double, or the casts
         * throw; notificationSettings is null when that key is absent or null. For example,
         * accuracy 2 gives PRIORITY_HIGH_ACCURACY, while an unknown index such as 7 falls back to
         * balanced power.
         */
        fun fromMap(context: Context, json: Map<String, Any>?) : LocationUpdatesSettings {
            val accuracy = json?.get("accuracy") as Int;
            val notificationSettings = if (json["notificationSettings"] != null) NotificationSettings.fromMap(context, json["notificationSettings"] as Map<String, Any>) else null
            return LocationUpdatesSettings(
                (json["interval"] as Int).toLong(),
                (json["smallestDisplacement"] as Double).toFloat(),
                    accuracyToPriority(accuracy),
                notificationSettings)
        }
    }
}
