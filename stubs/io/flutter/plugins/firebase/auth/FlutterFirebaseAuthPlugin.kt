// Stand-in for the firebase_auth Flutter plug-in's Android side: its Dart side is outside this project, so
// registering it takes nothing more than the registrar.
package io.flutter.plugins.firebase.auth

import io.flutter.plugin.common.PluginRegistry

class FlutterFirebaseAuthPlugin {
    companion object {
        /**
         * Registers no channel, unlike the real plug-in.
         */
        fun registerWith(registrar: PluginRegistry.Registrar) {}
    }
}
