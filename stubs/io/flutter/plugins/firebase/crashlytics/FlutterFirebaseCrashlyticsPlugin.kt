// Stand-in for the firebase_crashlytics Flutter plug-in's Android side: its Dart side is outside this project, so
// registering it takes nothing more than the registrar.
package io.flutter.plugins.firebase.crashlytics

import io.flutter.plugin.common.PluginRegistry

class FlutterFirebaseCrashlyticsPlugin {
    companion object {
        /**
         * Registers no channel, unlike the real plug-in.
         */
        fun registerWith(registrar: PluginRegistry.Registrar) {}
    }
}
