// Stand-in for the Flutter engine's activity binding: holds the activity and the permission
// listeners, which the host's side calls with the answer of a permission request.
package io.flutter.embedding.engine.plugins.activity

import android.app.Activity
import io.flutter.plugin.common.PluginRegistry

class ActivityPluginBinding(val activity: Activity) {
    val requestPermissionsResultListeners = mutableListOf<PluginRegistry.RequestPermissionsResultListener>()

    fun addRequestPermissionsResultListener(listener: PluginRegistry.RequestPermissionsResultListener) {
        requestPermissionsResultListeners.add(listener)
    }
}
