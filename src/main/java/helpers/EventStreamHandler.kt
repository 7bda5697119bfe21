package helpers

import io.flutter.plugin.common.EventChannel

/**
 * Sends values to the channel's listener while one listens. With keepLast, the last value sent
 * while nobody listens is handed to the next listener; onSubscribe runs for each new listener.
 */
class EventStreamHandler<T>(
    private val keepLast: Boolean,
    private val onSubscribe: (() -> Unit)? = null
) : EventChannel.StreamHandler {

    private var sink: EventChannel.EventSink? = null
    private var pending: T? = null

    override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
        sink = events
        pending?.let {
            pending = null
            events.success(it)
        }
        onSubscribe?.invoke()
    }

    override fun onCancel(arguments: Any?) {
        sink = null
    }

    fun send(value: T) {
        val sink = sink
        if (sink != null) sink.success(value) else if (keepLast) pending = value
    }
}
