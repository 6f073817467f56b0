// Stand-in for the Flutter engine's channel classes, which no registry serves. Channels register
// their handlers on the messenger under the channel's name; the host (the example or a test) looks
// them up there by that name and plays the Dart side.
package io.flutter.plugin.common

import java.util.concurrent.ConcurrentHashMap

class BinaryMessenger {
    /** Channel name to its MethodCallHandler or StreamHandler. */
    val handlers = ConcurrentHashMap<String, Any>()
}

class MethodCall(val method: String, val arguments: Any?) {
    /** Reads key from a Map argument; null arguments give null. */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as Map<*, *>?)?.get(key) as T?
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun setMethodCallHandler(handler: MethodCallHandler) {
        // Stores the handler object itself under the channel name, with no codec, unlike Flutter,
        // which registers a binary message handler on the messenger.
        messenger.handlers[name] = handler
    }

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }
}

class EventChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun setStreamHandler(handler: StreamHandler) {
        messenger.handlers[name] = handler
    }

    fun interface EventSink {
        fun success(event: Any?)
    }

    interface StreamHandler {
        fun onListen(arguments: Any?, events: EventSink?)
        fun onCancel(arguments: Any?)
    }
}
