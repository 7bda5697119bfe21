// Stand-in for the Flutter engine's messenger, without a codec: it keeps, by channel name, what
// each channel registered, so that the host's side can call a method or listen to a stream.
package io.flutter.plugin.common

class BinaryMessenger {
    val methodHandlers = mutableMapOf<String, MethodChannel.MethodCallHandler>()
    val streamHandlers = mutableMapOf<String, EventChannel.StreamHandler>()
}
