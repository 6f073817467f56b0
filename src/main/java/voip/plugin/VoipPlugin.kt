/*
 * Bridges Flutter's method and event channels to an Android call service. Dart calls named
 * showCall, getPushId and hideCall are answered here. Every other call is packed into an Intent
 * carrying the method name, JSON-encoded arguments and a ResultReceiver, then started as
 * WebRtcService; prepareCall and startCall wait in a queue until RECORD_AUDIO is granted. The
 * activity binding feeds in permission results, which drain that queue, and new intents, which set
 * the active call and may start one. The active-call map is pushed to every event-channel listener
 * whenever it is set, including each time a listener subscribes.
 */
package voip.plugin

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ResultReceiver
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.beldenix.flutter.CallActivity
import com.beldenix.service.WebRtcService
import com.google.android.gms.tasks.Task
import com.google.firebase.messaging.FirebaseMessaging
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.EventChannel.EventSink
import io.flutter.plugin.common.EventChannel.StreamHandler
import io.flutter.plugin.common.JSONUtil
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import io.flutter.plugin.common.PluginRegistry
import org.json.JSONTokener
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue

class VoipPlugin : FlutterPlugin,
        MethodCallHandler, ActivityAware {
    /**
     * Holds the application context from onAttachedToEngine and is null again after
     * onDetachedFromEngine, so every use goes through a null check.
     */
    private var context: Context? = null
    /**
     * Stays true from requestPermissions until its result arrives, so further prepareCall or
     * startCall calls made while the dialog is open are only queued and do not open a second
     * dialog.
     */
    private var permissionRequested = false
    /**
     * Holds a map with a single "callid" entry whose value may be null, or null itself once
     * cleared by hideCall.
     */
    private var activeCallInfo: Map<*, *>? = null
    private val permissionResultListener = PermissionResultHandler()
    private val newIntentListener = NewIntentHandler()

    @get:JvmName("lazyMainHandler") private val mainHandler: Handler by lazy { Handler(Looper.getMainLooper()) }

    /**
     * Keyed by the arguments each Dart listener passes on listen, so a second listen with equal
     * arguments replaces the earlier sink.
     */
    @Volatile
    private var eventSinks: ConcurrentHashMap<Any, EventSink> = ConcurrentHashMap()

    /**
     * Each pair holds a ready service intent and its Dart result; the result is used here only to
     * report a denied permission, because a granted request is answered by the service through the
     * ResultForwarder inside the intent.
     */
    private val pendingRequests: LinkedBlockingQueue<Pair<Intent, Result>> = LinkedBlockingQueue()

    /**
     * Carries the Flutter reply into WebRtcService; the reply arrives as a JSON string under
     * "result" and is unwrapped into maps and lists before reaching Dart. Built with the
     * main-looper handler, so result.success runs on the main thread.
     */
    private class ResultForwarder(private val result: Result, handler: Handler) : ResultReceiver(handler) {
        override fun onReceiveResult(resultCode: Int, bundle: Bundle?) {
            // A reply string such as {"a":[1]} becomes a JSONObject holding a JSONArray, which
            // unwrap turns into a Map holding a List before it goes to Dart.
            val jsonResult = JSONTokener(bundle?.getString("result")).nextValue()
            val res = JSONUtil.unwrap(jsonResult)
            result.success(res)
        }
    }

    /**
     * Stands in for the reply of calls started from native code, such as the answer action, where
     * no Dart caller waits.
     */
    private class NoOpResult : Result {
        override fun success(result: Any?) {
            // NO-OP
        }
        override fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?) {
            // NO-OP
        }
        override fun notImplemented() {
            // NO-OP
        }
    }

    private inner class PermissionResultHandler : PluginRegistry.RequestPermissionsResultListener {
        override fun onRequestPermissionsResult(
            requestCode: Int,
            permissions: Array<out String>,
            grantResults: IntArray
        ): Boolean {
            // Results of permission requests made by other code are passed over; returning false
            // lets the next registered listener handle them.
            if (requestCode != getPermissionRequestCode()) {
                return false
            }

            // Cleared before draining, so a later queued call can raise the dialog again after a
            // denial.
            setPermissionRequested(this@VoipPlugin, false)
            val permissionGranted = hasRecordAudioPermission(this@VoipPlugin)

            // All queued requests are resolved by the same decision: with the grant each starts
            // the service and is answered later by it, without it each gets an immediate error.
            while (!getPendingRequests(this@VoipPlugin).isEmpty()) {
                val info = getPendingRequests(this@VoipPlugin).remove() ?: continue
                if (permissionGranted) {
                    startServiceFromIntent(this@VoipPlugin, info.first)
                } else {
                    info.second.error("No permissions", "Grant permission", null)
                }
            }

            return true
        }
    }

    private inner class NewIntentHandler : PluginRegistry.NewIntentListener {
        override fun onNewIntent(intent: Intent?): Boolean {
            if (intent == null) return false
            // Every new intent replaces the active call, with a null call id when the intent has
            // no "beldenix" data URI.
            setActiveCallFromMap(this@VoipPlugin, mapOf("callid" to extractCallId(this@VoipPlugin, intent)))
            // Answering from a notification action reuses onMethodCall, so the resulting startCall
            // goes through the same permission gate and waits in the queue if the microphone is
            // not yet allowed.
            if (intent.action == ANSWER_ACTION) {
                dispatchCall(this@VoipPlugin, MethodCall("startCall", mapOf("id" to extractCallId(this@VoipPlugin, intent))))
            }
            // Any non-null intent is reported as handled.
            return true
        }
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        when {
            call.method == "showCall" -> {
                context?.let {
                    val callintent = Intent(context, CallActivity::class.java)
                    // Builds "beldenix:<id>", for example "beldenix:abc"; getCallIdFromIntent reads
                    // "abc" back from the scheme-specific part.
                    callintent.data = Uri.fromParts("beldenix", call.argument<String?>("id"), null)
                    // The stored context is the application context, and starting an activity from
                    // a non-activity context needs FLAG_ACTIVITY_NEW_TASK. The reply is null even
                    // when no activity is started because the plugin is detached.
                    callintent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                    it.startActivity(callintent)
                }
                result.success(null)
                return
            }

            call.method == "getPushId" -> {
                // The reply is sent later from the completion listener, so this branch returns
                // without answering.
                FirebaseMessaging.getInstance().token
                        .addOnCompleteListener { onPushTokenComplete(result, it) }
                return
            }

            // If the hidden call is the active one, finish CallActivity
            // or clear the active call
            call.method == "hideCall" -> {
                // Example: with the active call {"callid":"abc"} and hideCall id "abc", a shown
                // CallActivity is finished and the active call is left as is; otherwise the active
                // call is cleared and listeners get null. With another id nothing changes, but the
                // reply is still null.
                if (activeCallInfo?.get("callid") == call.argument<Any?>("id")) {
                    getActivity().let {
                        when (it) {
                            is CallActivity -> {
                                it.finish()
                            }
                            else -> {
                                setActiveCall(null)
                            }
                        }
                    }
                }
                result.success(null)
                return
            }
        }

        // When detached the method returns here without replying, so the Dart caller never gets an
        // answer.
        val startIntent = Intent(context ?: return, WebRtcService::class.java)
        startIntent.putExtra("method", call.method)
        startIntent.putExtra("args", JSONUtil.wrap(call.arguments).toString())
        // The receiver posts on the main looper, so the service's reply reaches Dart on the main
        // thread.
        startIntent.putExtra("result", ResultForwarder(result, getMainHandler()))

        // Calls that need the microphone wait until RECORD_AUDIO is granted
        val requiresPermission = !hasAudioPermission() && setOf("prepareCall", "startCall").contains(call.method) &&
                !(call.method == "prepareCall" && call.argument<Any?>("wss") != null)

        if (requiresPermission) {
            pendingRequests.add(Pair(startIntent, result))
            // Without an attached activity the request stays queued until a later gated call made
            // with an activity raises the dialog.
            if (!permissionRequested && getActivity() != null) {
                ActivityCompat.requestPermissions(getActivity()!!,
                        arrayOf(Manifest.permission.RECORD_AUDIO),
                        getPermissionRequestCode())
                permissionRequested = true
            }
        } else {
            startService(startIntent)
        }
    }

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        context = binding.applicationContext

        val notificationManager: NotificationManager = binding.applicationContext.getSystemService(
            Context.NOTIFICATION_SERVICE) as NotificationManager

        // Create the NotificationChannels when app starts on API level 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // Create incoming channel
            notificationManager.createNotificationChannel(
                    NotificationChannel(INCOMING_CHANNEL_ID, "Incoming calls", NotificationManager.IMPORTANCE_HIGH).apply {
                        description = "Incoming calls"
                        lightColor = Color.argb(0, 17, 18, 46)
                        importance = NotificationManager.IMPORTANCE_HIGH
                        setSound(Uri.EMPTY, Notification.AUDIO_ATTRIBUTES_DEFAULT)
                    }
            )

            // Create outgoing channel
            notificationManager.createNotificationChannel(
                    NotificationChannel(OUTGOING_CHANNEL_ID, "Outgoing calls", NotificationManager.IMPORTANCE_DEFAULT).apply {
                        description = "Outgoing calls"
                        lightColor = Color.argb(0, 17, 18, 46)
                        importance = NotificationManager.IMPORTANCE_DEFAULT
                        setSound(Uri.EMPTY, Notification.AUDIO_ATTRIBUTES_DEFAULT)
                    }
            )

            // Create advertising channel
            notificationManager.createNotificationChannel(
                    NotificationChannel(FIREBASE_CHANNEL_ID, "Advertising messages", NotificationManager.IMPORTANCE_DEFAULT).apply {
                        description = "Advertising messages"
                        lightColor = Color.argb(0, 17, 18, 46)
                        importance = NotificationManager.IMPORTANCE_DEFAULT
                    }
            )

            // Create SMS channel
            notificationManager.createNotificationChannel(
                    NotificationChannel(SMS_CHANNEL_ID, "SMS messages", NotificationManager.IMPORTANCE_HIGH).apply {
                        description = "SMS"
                        lightColor = Color.argb(0, 17, 18, 46)
                        importance = NotificationManager.IMPORTANCE_HIGH
                    }
            )
        }

        // This instance handles every call on this channel, including those it forwards to
        // WebRtcService.
        val channel = MethodChannel(binding.binaryMessenger, "com.beldenix.flutter.voip.calls")
        channel.setMethodCallHandler(this)

        val eventChannel = EventChannel(binding.binaryMessenger, "com.beldenix.flutter.voip.calls.id")
        // A listen or cancel without arguments is ignored, because the arguments are the key of
        // the sink map.
        eventChannel.setStreamHandler(object: StreamHandler {
            override fun onCancel(arguments: Any?) {
                arguments?.let {
                    eventSinks.remove(it)
                    Log.d("CallIdEvent", "Cancel $arguments")
                }
            }

            override fun onListen(arguments: Any?, events: EventSink?) {
                if (arguments != null && events != null) {
                    eventSinks[arguments] = events
                    Log.d("CallIdEvent", "Listen $arguments")
                    // setActiveCall notifies all sinks, so each new listener causes every current
                    // listener to receive the active call again, not only the new one.
                    setActiveCallFromMap(this@VoipPlugin, currentActiveCall())
                }
            }

        })
    }

    fun currentActiveCall(): Map<*, *>? {
        return activeCallInfo
    }

    private fun invokeWithoutResult(call: MethodCall) {
        onMethodCall(call, NoOpResult())
    }

    /**
     * Returns null for an intent without data or with another scheme, such as a plain launcher
     * intent.
     */
    private fun getCallIdFromIntent(intent: Intent): String? {
        val uri = intent.data
        if (uri != null && uri.scheme == "beldenix") {
            return uri.schemeSpecificPart
        }
        return null
    }

    private fun getActivity(): Activity? {
        return activityBinding?.activity
    }

    private fun getMainHandler(): Handler {
        return mainHandler
    }

    private fun hasAudioPermission(): Boolean {
        // Reports false while detached from the engine.
        return this.context != null && ContextCompat.checkSelfPermission(context!!, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Sends the same value, null included, to each registered sink through success.
     */
    private fun notifyEventSinks(value: Map<*, *>?) {
        eventSinks.forEach {
            it.value.success(value)
            Log.d("CallIdEvent", "Notify ${it.key} => $value")
        }
    }

    private fun startService(startIntent: Intent) {
        context?.startService(startIntent)
    }

    /**
     * Non-null only between attaching to and detaching from an activity; permission requests and
     * the CallActivity check in hideCall depend on it.
     */
    private var activityBinding: ActivityPluginBinding? = null

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activityBinding = binding
        binding.addRequestPermissionsResultListener(permissionResultListener)
        binding.addOnNewIntentListener(newIntentListener)
    }

    /**
     * Listeners are removed from the old binding before it is dropped, so a finished activity
     * stops delivering permission results and intents to this plugin.
     */
    override fun onDetachedFromActivity() {
        activityBinding?.removeRequestPermissionsResultListener(permissionResultListener)
        activityBinding?.removeOnNewIntentListener(newIntentListener)
        activityBinding = null
    }

    /**
     * Detaching for a configuration change removed the listeners, so they are registered again on
     * the new binding.
     */
    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        onAttachedToActivity(binding)
    }

    override fun onDetachedFromActivityForConfigChanges() {
        onDetachedFromActivity()
    }

    /**
     * Afterwards forwarded calls return without replying and hasAudioPermission reports false.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        context = null
    }

    /**
     * Every call broadcasts, even when the value equals the stored one.
     */
    private fun setActiveCall(value: Map<*, *>?) {
        activeCallInfo = value
        Log.d("CallIdEvent", "Set active call to $value")
        notifyEventSinks(value)
    }

    /**
     * Holds the action names and channel ids used with the plugin, and static helpers that reach
     * the private members of a given plugin instance.
     */
    companion object {
        val ANSWER_ACTION = "com.beldenix.ANSWER"
        val REJECT_ACTION = "com.beldenix.REJECT"
        val MUTE_RING_ACTION = "com.beldenix.MUTE_RING"
        val ERROR_ACTION = "com.beldenix.ERROR"
        /**
         * Lets the shared permission callback tell this plugin's RECORD_AUDIO request apart from
         * others.
         */
        private val PERMISSION_REQUEST_CODE = 566
        val INCOMING_CHANNEL_ID = "CALLS_CHANNEL_INCOMING"
        val OUTGOING_CHANNEL_ID = "CALLS_CHANNEL_OUTGOING"
        private val FIREBASE_CHANNEL_ID = "FIREBASE_NOTIFICATIONS"
        private val SMS_CHANNEL_ID = "SMS_NOTIFICATIONS"

        private fun dispatchCall(plugin: VoipPlugin, call: MethodCall) {
            plugin.invokeWithoutResult(call)
        }

        private fun extractCallId(plugin: VoipPlugin, intent: Intent): String? {
            return plugin.getCallIdFromIntent(intent)
        }

        private fun getPermissionRequestCode(): Int {
            return PERMISSION_REQUEST_CODE
        }

        private fun getPendingRequests(plugin: VoipPlugin): LinkedBlockingQueue<Pair<Intent, Result>> {
            return plugin.pendingRequests
        }

        private fun hasRecordAudioPermission(plugin: VoipPlugin): Boolean {
            return plugin.hasAudioPermission()
        }

        private fun startServiceFromIntent(plugin: VoipPlugin, intent: Intent) {
            plugin.startService(intent)
        }

        private fun setActiveCallFromMap(plugin: VoipPlugin, map: Map<*, *>?) {
            plugin.setActiveCall(map)
        }

        private fun setPermissionRequested(plugin: VoipPlugin, value: Boolean) {
            plugin.permissionRequested = value
        }

        /**
         * On success Dart receives a map such as {"provider": "firebase", "pushid": token}; on
         * failure the task's exception message and the exception itself go to the error reply.
         */
        private fun onPushTokenComplete(result: Result, task: Task<String>) {
            if (task.isSuccessful) {
                result.success(mapOf("provider" to "firebase", "pushid" to task.result))
            } else {
                result.error("Firebase exception", task.exception?.message, task.exception)
            }
        }
    }
}
