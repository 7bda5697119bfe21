// Stand-in for the Flutter engine's event channel.
package io.flutter.plugin.common

/**
 * Records handlers by name; EventSink lacks Flutter's error, endOfStream.
 */
class EventChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun setStreamHandler(handler: StreamHandler) {
        messenger.streamHandlers[name] = handler
    }

    interface StreamHandler {
        fun onListen(arguments: Any?, events: EventSink)
        fun onCancel(arguments: Any?)
    }

    fun interface EventSink {
        fun success(event: Any?)
    }
}
