// Stand-in for the Flutter engine's background view, which no registry serves. It runs no Dart:
// runFromBundle records the run, so that the host can find the view that runs an entrypoint and
// play its Dart side on the view's messenger.
package io.flutter.view

import android.content.Context
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.PluginRegistry
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

object FlutterMain {
    /** There is no Dart bundle here. */
    fun findAppBundlePath(): String? = null
}

class FlutterRunArguments {
    var bundlePath: String? = null
    var libraryPath: String? = null
    var entrypoint: String? = null
}

open class FlutterNativeView(context: Context, isBackgroundView: Boolean) {
    val messenger = BinaryMessenger()
    /** Plug-in key to the registrar it was handed. */
    val registrars = ConcurrentHashMap<String, PluginRegistry.Registrar>()
    val pluginRegistry = object : PluginRegistry {
        // A key that is asked for twice gives the same registrar here, unlike Flutter, which
        // throws IllegalStateException for a key already in use.
        override fun registrarFor(pluginKey: String) =
            registrars.getOrPut(pluginKey) { PluginRegistry.Registrar { messenger } }
    }
    var runArguments: FlutterRunArguments? = null
        private set

    fun runFromBundle(args: FlutterRunArguments) {
        runArguments = args
        running.add(this)
    }

    fun destroy() {
        running.remove(this)
    }

    companion object {
        /** Views that run Dart now. */
        val running = CopyOnWriteArrayList<FlutterNativeView>()
    }
}
