// Stand-in for the Flutter engine's activity binding, which no registry serves. It holds the
// attached activity and the listeners a plug-in adds; the host hands them the activity's new
// intents and permission results, as the engine does.
package io.flutter.embedding.engine.plugins.activity

import android.app.Activity
import android.content.Intent
import io.flutter.plugin.common.PluginRegistry.NewIntentListener
import io.flutter.plugin.common.PluginRegistry.RequestPermissionsResultListener
import java.util.concurrent.CopyOnWriteArraySet

interface ActivityAware {
    fun onAttachedToActivity(binding: ActivityPluginBinding)
    fun onDetachedFromActivityForConfigChanges()
    fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding)
    fun onDetachedFromActivity()
}

/**
 * A class holding only intent and permission listeners; Flutter's ActivityPluginBinding is an
 * interface that also offers the lifecycle and activity-result, user-leave-hint and save-state
 * listeners.
 */
class ActivityPluginBinding(val activity: Activity) {
    private val permissionListeners = CopyOnWriteArraySet<RequestPermissionsResultListener>()
    private val newIntentListeners = CopyOnWriteArraySet<NewIntentListener>()

    fun addRequestPermissionsResultListener(listener: RequestPermissionsResultListener) {
        permissionListeners.add(listener)
    }

    fun removeRequestPermissionsResultListener(listener: RequestPermissionsResultListener) {
        permissionListeners.remove(listener)
    }

    fun addOnNewIntentListener(listener: NewIntentListener) {
        newIntentListeners.add(listener)
    }

    fun removeOnNewIntentListener(listener: NewIntentListener) {
        newIntentListeners.remove(listener)
    }

    /** Every listener gets the intent; true when any of them handled it. */
    fun onNewIntent(intent: Intent): Boolean =
        newIntentListeners.map { it.onNewIntent(intent) }.any { it }

    /** Every listener gets the result; true when any of them handled it. */
    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray): Boolean =
        permissionListeners.map { it.onRequestPermissionsResult(requestCode, permissions, grantResults) }.any { it }
}
