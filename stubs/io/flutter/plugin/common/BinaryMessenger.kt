// Stand-in for Flutter's BinaryMessenger: keeps each EventChannel's handler by channel name, and
// lets the Dart side (here a test) listen on a channel.
package io.flutter.plugin.common

class BinaryMessenger {
    val streamHandlers = HashMap<String, EventChannel.StreamHandler>()

    /** Listens as Dart's receiveBroadcastStream().listen does; returns the events that arrive. */
    fun listen(channel: String): List<Any?> {
        val events = mutableListOf<Any?>()
        streamHandlers.getValue(channel).onListen(null, object : EventChannel.EventSink {
            override fun success(event: Any?) { events += event }
        })
        return events
    }
}
