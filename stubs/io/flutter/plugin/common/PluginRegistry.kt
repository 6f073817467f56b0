// Stand-in for the Flutter engine's PluginRegistry, which no registry serves.
package io.flutter.plugin.common

import android.content.Intent

interface PluginRegistry {
    fun registrarFor(pluginKey: String): Registrar

    /**
     * Unlike Flutter's, this registrar offers only messenger().
     */
    fun interface Registrar {
        fun messenger(): BinaryMessenger
    }

    fun interface RequestPermissionsResultListener {
        fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray): Boolean
    }

    fun interface NewIntentListener {
        fun onNewIntent(intent: Intent?): Boolean
    }
}
