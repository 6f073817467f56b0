// Stand-in for the shared_preferences Flutter plug-in's Android side: its Dart side is outside this project, so
// registering it takes nothing more than the registrar.
package io.flutter.plugins.sharedpreferences

import io.flutter.plugin.common.PluginRegistry

class SharedPreferencesPlugin {
    companion object {
        /**
         * Registers no channel, unlike the real plug-in.
         */
        fun registerWith(registrar: PluginRegistry.Registrar) {}
    }
}
