/*
 * Android service that a client binds to and then moves into or out of foreground mode with a
 * location notification. Binding returns a LocationBinder whose getService hands back this
 * instance. The client must assign activity before calling startNotificationForeground, because
 * the companion factory uses it for the tap intent. On Android O and later the channel from the
 * settings is registered first, and then the notification is posted with startForeground.
 */
package gr.galrilix.flutter_location_plugin

import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.Build
import android.os.IBinder

import androidx.core.app.NotificationCompat

class LocationService : Service() {

    private fun isQOrLater(): Boolean {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
    }

    private fun isOreoOrLater(): Boolean {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
    }

    private val binder = LocationBinder()

    inner class LocationBinder : Binder() {
        fun getService(): LocationService = this@LocationService
    }

    /**
     * Activity class launched when the notification is tapped; reading it before it is assigned
     * throws UninitializedPropertyAccessException.
     */
    lateinit var activity : Class<Activity>

    fun startNotificationForeground(notificationSettings : NotificationSettings) {
        val notification = LocationNotificationFactory.buildNotification(applicationContext, notificationSettings, activity)

        // Create the notification channel on Android O and later
        if (isOreoOrLater()) {
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val importance = NotificationManager.IMPORTANCE_HIGH
            val channel = NotificationChannel(
                notificationSettings.channelId,
                notificationSettings.channelName,
                importance
            )
            if (isQOrLater()) {
                channel.setAllowBubbles(true)
            }
            channel.description = notificationSettings.description
            channel.enableVibration(true)
            channel.enableLights(true)

            // This runs before startForeground because on O and later a notification naming an
            // unregistered channel is rejected. Calling it again with an existing id updates the
            // name and description but not the importance.
            notificationManager.createNotificationChannel(channel)

        }
        // The same id is used on every call, so repeated calls replace the one foreground
        // notification instead of adding another.
        startForeground(211, notification)
    }

    fun stopForegroundService() {
        stopForeground(true) // Stop foreground behavior
        stopSelf() // Stop the service
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // START_STICKY asks the system to recreate the service after it is killed, possibly with a
        // null intent, which this method ignores.
        return START_STICKY
    }

    override fun onBind(intent: Intent): IBinder {
        return binder
    }


    companion object LocationNotificationFactory {
        fun buildNotification(context : Context, settings : NotificationSettings, activity: Class<Activity>) : Notification {
            val builder : NotificationCompat.Builder = NotificationCompat.Builder(context, settings.channelId)
                .setContentText(settings.description)
                .setContentTitle(settings.title)
                .setSmallIcon(settings.smallIconResId)
                .setColor(settings.color)
                .setDefaults(Notification.DEFAULT_ALL)
                .setPriority(NotificationCompat.PRIORITY_MAX)

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
               val mutableFlag = PendingIntent.FLAG_MUTABLE
                val activityIntent = Intent(context, activity)
                activityIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                // Android 12 and later require an explicit mutability flag on a PendingIntent.
                // Both branches use the same request code, so they address the same PendingIntent
                // slot.
                val pendingIntent = PendingIntent.getActivity(context, 45661, activityIntent, mutableFlag)
                builder.setContentIntent(pendingIntent)
            } else {
                val flag = PendingIntent.FLAG_UPDATE_CURRENT
                val activityIntent = Intent(context, activity)
                activityIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                val pendingIntent = PendingIntent.getActivity(context, 45661, activityIntent, flag)
                builder.setContentIntent(pendingIntent)
            }



            return builder.build()
        }
    }

}
