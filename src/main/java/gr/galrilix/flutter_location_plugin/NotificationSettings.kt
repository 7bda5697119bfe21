/*
 * Builds notification settings from a key-value map, turning the icon name into a resource id and
 * the color string into an ARGB int.
 */
package gr.galrilix.flutter_location_plugin

import android.content.Context
import android.graphics.Color

data class NotificationSettings(
        val title: String?,
        val channelId: String,
        val channelName: String,
        val description: String?,
        val color: Int,
        val smallIconResId: Int) {

        companion object NotificationSettingsFactory {
                fun fromMap(context: Context, json: Map<String, Any>) : NotificationSettings {
                    val resName : String = json["smallIcon"] as String
                    // ic_launcher is looked up among mipmaps and any other name among drawables;
                    // getIdentifier returns 0 when nothing matches.
                    val defType : String = if (resName == "ic_launcher") "mipmap" else "drawable"
                    val resId : Int = context.resources.getIdentifier(resName, defType, context.packageName)
                    return NotificationSettings(
                            json["title"] as? String,
                            json["channelId"] as String,
                            json["channelName"] as String,
                            json["description"] as? String,
                            Color.parseColor(json["color"] as String),
                            resId
                    )
                }
        }
}
