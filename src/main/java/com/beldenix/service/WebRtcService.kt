/*
 * Runs a background Android service that hosts a headless Flutter engine and connects it to native
 * call features over the "native_service" method channel. Intents delivered to the service are
 * queued, Dart pulls them one at a time with "poll", and later answers each with "reply" using the
 * request id it was given. Dart also pushes call banner state, which drives the notifications, the
 * foreground notification, audio focus and a proximity wake lock, and it switches ringing and
 * vibration on and off. A per-call WebRTC peer connection is created with "createP2P", completed
 * with "connectP2P" and freed with "disposeP2P", and everything is released when the service is
 * destroyed.
 */
package com.beldenix.service

import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.media.AudioManager
import android.media.Ringtone
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.PowerManager
import android.os.ResultReceiver
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.beldenix.flutter.CallActivity

import io.flutter.plugin.common.JSONUtil
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry
import io.flutter.plugins.firebase.auth.FlutterFirebaseAuthPlugin
import io.flutter.plugins.firebase.core.FlutterFirebaseCorePlugin
import io.flutter.plugins.firebase.crashlytics.FlutterFirebaseCrashlyticsPlugin
import io.flutter.plugins.sharedpreferences.SharedPreferencesPlugin
import io.flutter.view.FlutterMain
import io.flutter.view.FlutterNativeView
import io.flutter.view.FlutterRunArguments

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong

import org.json.JSONTokener
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionDependencies
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.audio.AudioDeviceModule
import org.webrtc.audio.JavaAudioDeviceModule

import voip.plugin.VoipPlugin

/**
 * Binding returns null, so clients reach the service only by starting it with intents, and every
 * non-null one ends up in CallManager's queue.
 */
class WebRtcService : Service() {
    /**
     * These three lateinit fields are set in onCreate, and touching them before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var flutterView : BackgroundFlutterView
    private lateinit var flutterArgs : FlutterRunArguments
    private lateinit var callManager : CallManager

    /**
     * Holds the WebRTC objects of one call, stored under its call id in peerConnections. uiHandler
     * is the handler used to deliver Flutter results from WebRTC callback threads.
     */
    data class CallResources(private val audio: AudioSource, private val track: AudioTrack, private val media: MediaStream, private val connection: PeerConnection, val uiHandler: Handler) {
        /**
         * A null or blank sdp completes with success and leaves the connection untouched.
         * Otherwise the SDP is applied as an ANSWER, and the result is completed from the observer
         * callback by posting to uiHandler.
         */
        fun setRemoteAnswer(sdp: String?, result: MethodChannel.Result) {
            if (sdp == null || sdp.isBlank()) {
                uiHandler.post { result.success(null) }
            } else {
                connection.setRemoteDescription(object : SdpObserver {
                    override fun onCreateFailure(p0: String?) {
                        uiHandler.post { result.error("Remote sdp create failed", null, null) }
                    }

                    override fun onCreateSuccess(p0: SessionDescription?) {
                        uiHandler.post { result.success(null) }
                    }

                    override fun onSetFailure(p0: String?) {
                        uiHandler.post { result.error("Remote sdp set failed", p0, null) }
                    }

                    override fun onSetSuccess() {
                        uiHandler.post { result.success(null) }
                    }

                }, SessionDescription(SessionDescription.Type.ANSWER, sdp))
            }
        }

        /**
         * Disposes the audio source and then the connection. disposeP2P removes the entry from
         * peerConnections before calling this, so a later connectP2P for that id gets the "No
         * connection for this id" error instead of reaching a disposed object.
         */
        fun dispose() {
            audio.dispose()
            connection.dispose()
        }
    }

    /**
     * Constructed as a background FlutterNativeView (second argument true), so the engine runs
     * Dart code without an attached UI surface.
     */
    class BackgroundFlutterView(context: Context) :
            FlutterNativeView(context, true)

    /**
     * Owns all native call state and answers the method channel. It is constructed in onCreate on
     * the main thread, so the argument-less Handler() below binds to the main looper. Its
     * constructor starts the worker thread, initializes WebRTC and installs the channel handler,
     * in that order.
     */
    class CallManager(registrar: PluginRegistry.Registrar, val service: WebRtcService) {
        companion object {
            /**
             * Used in onCreate as the registrar name this manager's channel is registered under.
             */
            val pluginKey = "org.beldenix.voip_plugin.service"
        }

        private enum class CallDirection { INCOMING, OUTGOING }
        /**
         * Dart sends state and direction as ordinal indexes, so the order of these constants is
         * part of the protocol: state 4 is ACTIVE, 7 is DISPOSE, and direction 0 is INCOMING.
         */
        private enum class CallState { NEW, CONNECT, INVITE, MEDIA, ACTIVE, HOLD, END, DISPOSE }
        /**
         * Snapshot of one call's notification as last sent by Dart. parseBanner leaves
         * notificationId at 0, and updateCallBanner replaces it with an allocated id.
         */
        private data class Banner(
            val id: String,
            val notificationId: Int,
            val state: CallState,
            val direction: CallDirection,
            val peer: String,
            val cause: String,
            val muteRing: Boolean,
            val shown: Boolean
        ) {
            /**
             * Only an incoming call still in NEW gets the Answer and Mute actions.
             */
            val isAnswerable get() = direction == CallDirection.INCOMING && state == CallState.NEW
            /**
             * False only for END and DISPOSE. It decides the Cancel action and whether audio focus
             * and the proximity wake lock are held.
             */
            val isAlive get() = setOf(CallState.END, CallState.DISPOSE).contains(state).not()
            val isIncoming get() = direction == CallDirection.INCOMING
        }

        /**
         * The banner currently used for startForeground, or null after the foreground banner has
         * been disposed.
         */
        private var activeBanner: Banner? = null
        private val handler = Handler()
        /**
         * Unbounded queue filled by onStartCommand and sendAsyncError and drained one intent per
         * "poll" call.
         */
        private val pendingIntents = LinkedBlockingQueue<Intent>()
        /**
         * incrementAndGet makes 1 the first request id handed to Dart.
         */
        private val nextRequestId = AtomicLong()
        /**
         * banners (by call id) and bannersByNotificationId (by notification id) are always updated
         * and removed together in updateCallBanner.
         */
        private val banners = ConcurrentHashMap<String, Banner>()
        private val bannersByNotificationId = ConcurrentHashMap<Int, Banner>()
        /**
         * Intents already handed to Dart, waiting for a "reply" with the same id.
         */
        private val pendingReplies = ConcurrentHashMap<Long, Intent>()
        private val handlerThread by lazy {
            HandlerThread("VOIP")
        }
        /**
         * Created lazily after handlerThread.start() in init, so the looper it reads already
         * exists. The blocking queue take runs here, off the main thread.
         */
        private val workerHandler by lazy {
            Handler(handlerThread.looper)
        }
        private val audioManager by lazy {
            service.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        }
        // Focus changes are ignored
        private val focusListener = AudioManager.OnAudioFocusChangeListener {focusChange ->

        }
        /**
         * Stays null when the proximity level is unsupported or the reflective lookup fails. Every
         * wake lock step checks for null.
         */
        private var proximityWakeLock : PowerManager.WakeLock? = null
        /**
         * Created on first use. Every audio track and record error is forwarded through
         * sendAsyncError with code 0, so Dart sees it as an "asyncError" message on a later poll.
         */
        private val audioDeviceModule by lazy {
            JavaAudioDeviceModule.builder(service)
                .setUseHardwareAcousticEchoCanceler(true)
                .setUseHardwareNoiseSuppressor(true)
                .setUseStereoInput(false)
                .setUseStereoOutput(false)
                .setAudioTrackErrorCallback(object : JavaAudioDeviceModule.AudioTrackErrorCallback {
                    override fun onWebRtcAudioTrackInitError(p0: String?) {
                        sendAsyncError(0, p0)
                    }

                    override fun onWebRtcAudioTrackStartError(p0: JavaAudioDeviceModule.AudioTrackStartErrorCode?, p1: String?) {
                        sendAsyncError(0, p1)
                    }

                    override fun onWebRtcAudioTrackError(p0: String?) {
                        sendAsyncError(0, p0)
                    }

                })
                .setAudioRecordErrorCallback(object : JavaAudioDeviceModule.AudioRecordErrorCallback {
                    override fun onWebRtcAudioRecordInitError(p0: String?) {
                        sendAsyncError(0, p0)
                    }

                    override fun onWebRtcAudioRecordStartError(errorCode: JavaAudioDeviceModule.AudioRecordStartErrorCode?, p0: String?) {
                        sendAsyncError(0, p0)
                    }

                    override fun onWebRtcAudioRecordError(p0: String?) {
                        sendAsyncError(0, p0)
                    }
                })
                .createAudioDeviceModule()
        }
        /**
         * First used from channel calls, which can only arrive after init has run
         * PeerConnectionFactory.initialize.
         */
        private val peerConnectionFactory by lazy {
            PeerConnectionFactory.builder().setOptions(PeerConnectionFactory.Options()).setAudioDeviceModule(audioDeviceModule).createPeerConnectionFactory()
        }
        /**
         * Filled by createP2P, removed by disposeP2P, and disposed wholesale in release.
         */
        private val peerConnections = ConcurrentHashMap<String, CallResources>()

        private val notificationManager by lazy {
            NotificationManagerCompat.from(service)
        }

        init {
            try {
                // The proximity wake lock level is looked up by reflection
                val pm = service.getSystemService(Context.POWER_SERVICE) as PowerManager
                // The level constant and isWakeLockLevelSupported are reached by reflection. Any
                // exception or error lands in the catch, which leaves the wake lock null.
                val flag = PowerManager::class.java.getDeclaredField("PROXIMITY_SCREEN_OFF_WAKE_LOCK").get(null) as Int
                val supported = pm.javaClass.getDeclaredMethod("isWakeLockLevelSupported", Int::class.java).invoke(pm, flag)
                if (supported == true) {
                    proximityWakeLock = pm.newWakeLock(flag, "beldenix:proximity_wake_lock")
                    // Without reference counting, a single release() undoes any number of
                    // acquire() calls.
                    proximityWakeLock?.setReferenceCounted(false)
                }
            } catch (e: Throwable) {
                proximityWakeLock = null
            }
            handlerThread.start()
            // Must precede any use of peerConnectionFactory, which is lazy and first touched by
            // createP2P.
            PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(service).createInitializationOptions())

            val methodChannel = MethodChannel(registrar.messenger(), "native_service")
            methodChannel.setMethodCallHandler { methodCall: MethodCall, result: MethodChannel.Result ->
                when (methodCall.method) {
                    "updateCallBanner" -> {
                        // The arguments must be a map: anything else throws ClassCastException out
                        // of the handler, and parseBanner throws on a missing id, state or
                        // direction.
                        val map = methodCall.arguments as Map<*, *>
                        var notification = parseBanner(map)
                        val existingBanner = banners[notification.id]
                        // A known call keeps its notification id. A new one takes the lowest free
                        // id from 200 up, so with 200 and 201 in use it gets 202.
                        val bannerId = existingBanner?.notificationId?.takeIf{it > 0} ?: generateSequence(200) { it + 1 }.first { !bannersByNotificationId.containsKey(it) }
                        notification = notification.copy(notificationId = bannerId)
                        banners[notification.id] = notification
                        bannersByNotificationId[notification.notificationId] = notification
                        // Picks the ACTIVE banner with the lowest notification id, taking the
                        // later one on ties. If none is ACTIVE, the first map value is kept. With
                        // 200 NEW, 201 ACTIVE and 202 ACTIVE, the result is 201. The map is never
                        // empty here because this banner was just inserted.
                        val maxCall = banners.values.reduce {m, i -> if (i.state == CallState.ACTIVE && (m.state != CallState.ACTIVE || i.notificationId <= m.notificationId)) i else m}
                        val oldMax = activeBanner
                        // stopForeground(true) removes the old foreground notification, so the
                        // previous top banner is reposted as an ordinary notification.
                        if (oldMax != null && oldMax.id != maxCall.id) {
                            service.stopForeground(true)
                            notificationManager.notify(oldMax.notificationId, buildNotification(oldMax))
                        }

                        activeBanner = maxCall
                        // This banner's notification is posted first. startForeground then reuses
                        // maxCall's notification id, so it replaces that notification rather than
                        // adding a second one.
                        notificationManager.notify(notification.notificationId, buildNotification(notification))
                        service.startForeground(maxCall.notificationId, buildNotification(maxCall))
                        // A DISPOSE banner is posted once more and then dropped. If it is the
                        // foreground banner, stopForeground removes it and activeBanner is
                        // cleared; otherwise its notification is cancelled.
                        if (notification.state == CallState.DISPOSE) {
                            val topBanner = activeBanner
                            if (topBanner?.id == notification.id) {
                                service.stopForeground(true)
                                activeBanner = null
                            } else {
                                notificationManager.cancel(notification.notificationId)
                            }
                            bannersByNotificationId.remove(notification.notificationId)
                            banners.remove(notification.id)
                        }
                        // Computed after any DISPOSE removal, so disposing the last live call
                        // releases audio focus and the wake lock in the same call.
                        val hasCalls = banners.values.any { it.isAlive }

                        if (hasCalls) {
                            requestAudioFocus()
                        } else {
                            releaseAudioFocus()
                        }
                        val pwl = proximityWakeLock
                        if (pwl != null) {
                            if (hasCalls.not() && pwl.isHeld) {
                                pwl.release()
                            }
                            // The acquire timeout of one hour (3,600,000 ms) ends the lock even if
                            // no later update releases it. A held lock is not re-acquired, so the
                            // timeout is not extended.
                            if (hasCalls && pwl.isHeld.not()) {
                                pwl.acquire(TimeUnit.HOURS.toMillis(1)) // at most one hour
                            }
                        }
                        result.success(null)
                    }
                    "reply" -> {
                        // Dart numbers may arrive as Integer or Long, hence the conversion to Long
                        // before the map lookup.
                        val requestId = methodCall.argument<Number>("id")?.toLong()
                        val payload = methodCall.argument<Any?>("result")
                        val requestIntent = pendingReplies.remove(requestId)
                        if (requestIntent == null) {
                            result.success(null)
                        } else {
                            // The original intent may carry a ResultReceiver under "result". It
                            // receives code 0 and a Bundle whose "result" string is the JSON form
                            // of Dart's payload. Replies for unknown ids or intents without a
                            // receiver still succeed.
                            val receiver = requestIntent.getParcelableExtra<ResultReceiver>("result")
                            if (receiver == null) {
                                result.success(null)
                            } else {
                                val data = Bundle()
                                data.putString("result", JSONUtil.wrap(payload).toString())
                                receiver.send(0, data)
                                result.success(null)
                            }
                        }
                    }
                    "poll" -> {
                        // Once release has quit or interrupted the worker thread, poll answers
                        // null at once instead of queuing a blocking task.
                        if (handlerThread.isAlive.not() || handlerThread.isInterrupted) {
                            result.success(null)
                        } else {
                            // Each poll consumes at most one intent. The take blocks the worker
                            // until an intent arrives, so the Dart call stays pending until then.
                            workerHandler.post {
                                var msg: HashMap<String, Any?>? = null
                                try {
                                    // If take is interrupted or the args are not valid JSON, msg
                                    // stays null and nothing is posted. Args may be any JSON value.
                                    val intent = pendingIntents.take()
                                    if (intent != null) {
                                        // The intent is registered under its id before the message
                                        // reaches Dart, so a quick "reply" always finds it.
                                        val requestId = nextRequestId.incrementAndGet()
                                        pendingReplies[requestId] = intent
                                        msg = hashMapOf(
                                                Pair("id", requestId),
                                                Pair("method", intent.getStringExtra("method")),
                                                Pair("args", JSONUtil.unwrap(JSONTokener(intent.getStringExtra("args")).nextValue()))
                                        )
                                    }
                                } catch (e: Throwable) {}
                                if (msg != null) {
                                    // The message is built on the worker thread and handed to the
                                    // main handler to complete the Flutter result.
                                    handler.post { result.success(msg) }
                                }
                            }
                        }
                    }
                    "setRingtoneState" -> {
                        // Ringing needs normal ringer mode, and vibration needs normal or vibrate
                        // mode. In silent mode both are off whatever Dart asks.
                        val needRing = (methodCall.argument<Boolean>("ring") ?: false) && audioManager.ringerMode == AudioManager.RINGER_MODE_NORMAL
                        val needVibro = (methodCall.argument<Boolean>("vibro") ?: false) && (audioManager.ringerMode == AudioManager.RINGER_MODE_NORMAL || audioManager.ringerMode == AudioManager.RINGER_MODE_VIBRATE)
                        // Starts vibration only if it isn't already running. The pattern repeats
                        // from index 0: 200 ms off, then 200 ms on.
                        if (needVibro && vibrator == null) {
                            vibrator = service.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                vibrator?.vibrate(VibrationEffect.createWaveform(longArrayOf(200, 200), 0))
                            } else {
                                @Suppress("DEPRECATION")
                                vibrator?.vibrate(longArrayOf(200, 200), 0)
                            }
                        }
                        // Starts the default ringtone only if none is playing. Looping is set only
                        // on Android P and later.
                        if (needRing && ringtone == null) {
                            val newRingtone = RingtoneManager.getRingtone(service, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE))
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                                newRingtone.isLooping = true
                            }
                            newRingtone.play()
                            ringtone = newRingtone
                        }
                        // Vibration and ringtone are stopped and forgotten when no longer needed,
                        // so a later call with ring or vibro true starts them afresh.
                        val vib = vibrator
                        if (vib != null && needVibro.not()) {
                            vib.cancel()
                            vibrator = null
                        }
                        val tone = ringtone
                        if (tone != null) {
                            if (needRing.not()) {
                                tone.stop()
                                ringtone = null
                            }
                        }
                        result.success(null)
                    }
                    "stop" -> {
                        // stopSelf leads to onDestroy, which releases everything through
                        // CallManager.release().
                        service.stopSelf()
                        result.success(null)
                    }
                    "createP2P" -> {
                        val callId = methodCall.argument<String>("id")
                        if (callId != null) {
                            // The result is completed asynchronously by createOffer, normally when
                            // ICE gathering finishes.
                            createOffer(callId, result)
                        } else {
                            result.error("Id is null", null, null)
                        }
                    }
                    "connectP2P" -> {
                        val callId = methodCall.argument<String>("id")
                        if (callId != null) {
                            peerConnections[callId]?.setRemoteAnswer(methodCall.argument("sdp"), result) ?: result.error("Remote sdp set failed", "No connection for this id", null)
                        } else {
                            result.error("Id is null", null, null)
                        }
                    }
                    "disposeP2P" -> {
                        val callId = methodCall.argument<String>("id")
                        if (callId != null) {
                            // An unknown id is ignored, and the call still succeeds.
                            peerConnections.remove(callId)?.dispose()
                        }
                        result.success(null)
                    }
                    else -> result.notImplemented()
                }
            }
        }

        /**
         * The audioFocusHeld flag prevents repeated requests. Exclusive transient focus is used
         * from KitKat on, plain transient focus before.
         */
        private fun requestAudioFocus() {
            if (audioFocusHeld.not()) {
                audioFocusHeld = true
                audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_VOICE_CALL, if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE else AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
            }
        }
        @Volatile private var audioFocusHeld = false
        private fun releaseAudioFocus() {
            if (audioFocusHeld) {
                audioFocusHeld = false
                audioManager.abandonAudioFocus(focusListener)
            }
        }
        @Volatile private var ringtone : Ringtone? = null
        @Volatile private var vibrator : Vibrator? = null
        /**
         * Missing id, state or direction throws via !!, and an out-of-range ordinal throws
         * ArrayIndexOutOfBoundsException. Optional fields default to "" or false, and the flags
         * are true only for the text "true" in any case.
         */
        private fun parseBanner(map: Map<*, *>) = Banner(map["id"]!!.toString(), 0, CallState.values()[map["state"]!!.toString().toInt()], CallDirection.values()[map["direction"]!!.toString().toInt()], map["dialnum"]?.toString() ?: "", map["cause"]?.toString() ?: "", map["muteRing"]?.toString()?.toBoolean() ?: false, map["shown"]?.toString()?.toBoolean() ?: false)

        private fun buildNotification(notification: Banner): Notification {
            val callId = notification.id
            // The per-call data URI "beldenix:<id>" makes each call's intents differ as pending
            // intents, and the notification id is used as the request code.
            val callUri = Uri.fromParts("beldenix", callId, null)
            val viewIntent = Intent(Intent.ACTION_VIEW, callUri, service, CallActivity::class.java)
            viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            viewIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            // FLAG_UPDATE_CURRENT replaces the extras of an existing matching pending intent, so
            // rebuilt banners carry current data.
            val viewPendingIntent = PendingIntent.getActivity(service, notification.notificationId, viewIntent, PendingIntent.FLAG_UPDATE_CURRENT)
            // These args are parsed later by JSONTokener in "poll", which accepts single-quoted
            // strings.
            val rejectIntent = Intent(service, WebRtcService::class.java).setData(callUri).setAction(VoipPlugin.REJECT_ACTION).putExtra("method", "stopCall").putExtra("args", "{'id':'${callId}'}")
            val rejectPendingIntent = PendingIntent.getService(service, notification.notificationId, rejectIntent, PendingIntent.FLAG_UPDATE_CURRENT)
            val answerIntent = Intent(VoipPlugin.ANSWER_ACTION, callUri, service, CallActivity::class.java)
            answerIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            answerIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            val answerPendingIntent = PendingIntent.getActivity(service, notification.notificationId, answerIntent, PendingIntent.FLAG_UPDATE_CURRENT)
            val muteIntent = Intent(service, WebRtcService::class.java).setData(callUri).setAction(VoipPlugin.MUTE_RING_ACTION).putExtra("method", "muteRing").putExtra("args", "{'id':'${callId}'}")
            val mutePendingIntent = PendingIntent.getService(service, notification.notificationId, muteIntent, PendingIntent.FLAG_UPDATE_CURRENT)
            // An incoming banner not yet shown goes to the incoming channel at maximum priority
            // with category "call". Others use the outgoing channel at default priority. The
            // person URI keeps only digits: peer "(555) 12-3" becomes "tel:+555123". The text
            // reads like "INCOMING call".
            val builder = NotificationCompat.Builder(service, if (notification.isIncoming && notification.shown.not()) VoipPlugin.INCOMING_CHANNEL_ID else VoipPlugin.OUTGOING_CHANNEL_ID).setOngoing(true).addPerson("tel:+${ notification.peer.replace(Regex("[^0-9]"), "") }").setDefaults(0).setSmallIcon(android.R.drawable.sym_action_call).setChannelId(if (notification.isIncoming && notification.shown.not()) VoipPlugin.INCOMING_CHANNEL_ID else VoipPlugin.OUTGOING_CHANNEL_ID).setCategory(if (!notification.shown) "call" else "progress").setPriority(if (notification.isIncoming && !notification.shown) NotificationCompat.PRIORITY_MAX else NotificationCompat.PRIORITY_DEFAULT).setVisibility(NotificationCompat.VISIBILITY_PUBLIC).setColor(Color.argb(0, 17, 18, 46)).setColorized(true).setContentText("${notification.direction} call").setContentTitle(notification.peer).setOnlyAlertOnce(true).setDeleteIntent(rejectPendingIntent).setContentIntent(viewPendingIntent)
            // Only an incoming banner not yet shown gets the full-screen intent, which opens
            // CallActivity for the call.
            if (notification.isIncoming && notification.shown.not()) builder.setFullScreenIntent(viewPendingIntent, true)
            if (notification.isAnswerable) {
                builder.addAction(android.R.drawable.ic_menu_call, "Answer", answerPendingIntent)
                if (notification.muteRing.not()) {
                    builder.addAction(android.R.drawable.ic_lock_silent_mode, "Mute", mutePendingIntent)
                }
            }
            if (notification.isAlive) builder.addAction(android.R.drawable.ic_menu_call, "Cancel", rejectPendingIntent)

            return builder.build()
        }

        /**
         * Called from onStartCommand for every non-null intent.
         */
        fun enqueue(intent: Intent) {
            pendingIntents.add(intent)
        }

        /**
         * Called once from onDestroy. It releases focus and the wake lock, cancels every banner,
         * disposes each call and drops queued and pending intents. It then stops the worker thread
         * and frees WebRTC, the ringtone and vibration.
         */
        fun release() {
            releaseAudioFocus()
            val pwl = proximityWakeLock
            if (pwl?.isHeld == true) {
                pwl.release()
            }
            bannersByNotificationId.forEach {notificationManager.cancel(it.key) }
            banners.clear()
            bannersByNotificationId.clear()
            peerConnections.forEach {it.value.dispose()}
            peerConnections.clear()
            pendingIntents.clear()
            pendingReplies.clear()
            handlerThread.quitSafely()
            // quitSafely alone would not end a take that is blocked waiting. The interrupt makes
            // it throw, which the poll task swallows.
            handlerThread.interrupt()
            audioDeviceModule.release()
            try {
                // A failure while disposing the factory is only logged, so ringtone and vibrator
                // cleanup below still runs.
                peerConnectionFactory.dispose()
            } catch (e: Throwable) {
                Log.w("WebRtc", "Webrtc destroy", e)
            }
            val tone = ringtone
            if (tone != null) {
                tone.stop()
                ringtone = null
            }
            val vib = vibrator
            if (vib != null) {
                vib.cancel()
                vibrator = null
            }
        }

        /**
         * Builds a single-track audio offer and answers the result once ICE gathering completes,
         * with the offer SDP followed by one line per gathered candidate. Synchronous failures are
         * reported at once as "Unable to create local connection".
         */
        private fun createOffer(callId: String, result: MethodChannel.Result) {
            try {
                // Shared by the observer and the offer callbacks. The offer SDP is appended in
                // onCreateSuccess, and candidates are appended as they are gathered after
                // setLocalDescription.
                val sb = StringBuilder()
                val observer = object : PeerConnection.Observer {
                    override fun onSignalingChange(p0: PeerConnection.SignalingState?) {}

                    override fun onIceConnectionChange(p0: PeerConnection.IceConnectionState?) {}

                    override fun onIceConnectionReceivingChange(p0: Boolean) {}

                    override fun onIceGatheringChange(state: PeerConnection.IceGatheringState?) {
                        // On COMPLETE, the collected text is sent on the main handler and the
                        // buffer is cleared.
                        if (state == PeerConnection.IceGatheringState.COMPLETE) {
                            handler.post {
                                result.success(sb.toString())
                                sb.clear()
                            }
                        }
                    }

                    override fun onIceCandidate(p0: IceCandidate?) {
                        if (p0 != null) {
                            // A candidate whose sdp is "candidate:1 1 udp ..." is added as
                            // "a=candidate:1 1 udp ...".
                            sb.append("a=").append(p0.sdp).append("\n")
                        }
                    }

                    override fun onIceCandidatesRemoved(p0: Array<out IceCandidate>?) {}

                    override fun onAddStream(p0: MediaStream?) {}

                    override fun onRemoveStream(p0: MediaStream?) {}

                    override fun onDataChannel(p0: DataChannel?) {}

                    override fun onRenegotiationNeeded() {}

                    override fun onAddTrack(p0: RtpReceiver?, p1: Array<out MediaStream>?) {

                    }
                }
                // The RTCConfiguration is given an empty ICE server list.
                val pconn = peerConnectionFactory.createPeerConnection(PeerConnection.RTCConfiguration(listOf()), PeerConnectionDependencies.builder(observer).createPeerConnectionDependencies())
                if (pconn != null) {
                    val localAudioConstraints = MediaConstraints()
                    // These optional constraints switch off the software audio processing options,
                    // while the device module above asks for hardware echo cancellation and noise
                    // suppression.
                    localAudioConstraints.optional.add(MediaConstraints.KeyValuePair("echoCancellation", "false"))
                    localAudioConstraints.optional.add(MediaConstraints.KeyValuePair("googNoiseSuppression", "false"))
                    localAudioConstraints.optional.add(MediaConstraints.KeyValuePair("googEchoCancellation", "false"))
                    localAudioConstraints.optional.add(MediaConstraints.KeyValuePair("googEchoCancellation2", "false"))
                    localAudioConstraints.optional.add(MediaConstraints.KeyValuePair("googAutoGainControl", "false"))
                    localAudioConstraints.optional.add(MediaConstraints.KeyValuePair("googAutoGainControl2", "false"))
                    localAudioConstraints.optional.add(MediaConstraints.KeyValuePair("googHighpassFilter", "false"))
                    localAudioConstraints.optional.add(MediaConstraints.KeyValuePair("googTypingNoiseDetection", "false"))
                    localAudioConstraints.optional.add(MediaConstraints.KeyValuePair("googDAEchoCancellation", "false"))
                    val src = peerConnectionFactory.createAudioSource(localAudioConstraints)
                    val track = peerConnectionFactory.createAudioTrack(UUID.randomUUID().toString(), src)
                    val mediaStream = peerConnectionFactory.createLocalMediaStream(UUID.randomUUID().toString())
                    mediaStream.addTrack(track)
                    pconn.addStream(mediaStream)
                    // Stored before the offer is created, so disposeP2P and release can free the
                    // connection even if the offer later fails.
                    peerConnections[callId] = CallResources(src, track, mediaStream, pconn, handler)
                    pconn.createOffer(object : SdpObserver {
                        override fun onCreateFailure(p0: String?) {
                            handler.post { result.error("Create local description failed", p0, null) }
                        }

                        override fun onCreateSuccess(p0: SessionDescription?) {
                            sb.append(p0?.description)
                            pconn.setLocalDescription(object : SdpObserver {
                                override fun onCreateFailure(p0: String?) {
                                    handler.post { result.error("unexpected method", null, null) }
                                }

                                override fun onCreateSuccess(p0: SessionDescription?) {
                                    handler.post { result.error("unexpected method", null, null) }
                                }

                                override fun onSetFailure(p0: String?) {
                                    handler.post { result.error("Set local description failed", p0, null) }
                                }

                                // Nothing is sent on success, because the result is completed from
                                // onIceGatheringChange once gathering ends.
                                override fun onSetSuccess() { }

                            }, p0)
                        }

                        override fun onSetFailure(p0: String?) {
                            handler.post { result.error("unexpected method", null, null) }
                        }

                        override fun onSetSuccess() {
                            handler.post { result.error("unexpected method", null, null) }
                        }

                    }, MediaConstraints().apply {
                        // The offer receives audio, not video, and uses DTLS-SRTP key agreement.
                        mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
                        mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveVideo", "false"))
                        optional.add(MediaConstraints.KeyValuePair("DtlsSrtpKeyAgreement", "true"))
                    })
                } else {
                    result.error("Unable to create local connection", "Is null", null)
                }
            } catch (e: Throwable) {
                result.error("Unable to create local connection", e.message, null)
            }
        }

        /**
         * Builds an intent that is never sent to the system. It is queued directly so Dart
         * receives method "asyncError" with a JSON object of code and message on a later poll.
         */
        private fun sendAsyncError(code: Int, message: String?) {
            val intent = Intent(service, WebRtcService::class.java)
            intent.action = VoipPlugin.ERROR_ACTION
            intent.putExtra("method", "asyncError")
            intent.putExtra("args", JSONUtil.wrap(hashMapOf(Pair("code", code), Pair("message", message))).toString())
            pendingIntents.add(intent)
        }
    }


    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onCreate() {
        super.onCreate()
        // Order matters: plugins and CallManager are registered on the engine before
        // runFromBundle, so the channel handlers exist when the Dart entrypoint starts.
        flutterView = BackgroundFlutterView(this)

        SharedPreferencesPlugin.registerWith(flutterView.pluginRegistry.registrarFor("io.flutter.plugins.sharedpreferences"))
        FlutterFirebaseAuthPlugin.registerWith(flutterView.pluginRegistry.registrarFor("io.flutter.plugins.firebaseauth.FirebaseAuthPlugin"))
        FlutterFirebaseCorePlugin.registerWith(flutterView.pluginRegistry.registrarFor("io.flutter.plugins.firebase.core.FirebaseCorePlugin"))
        FlutterFirebaseCrashlyticsPlugin.registerWith(flutterView.pluginRegistry.registrarFor("io.flutter.plugins.firebase.crashlytics.firebasecrashlytics.FirebaseCrashlyticsPlugin"))
        callManager = CallManager(flutterView.pluginRegistry.registrarFor(CallManager.pluginKey), this)
        flutterArgs = FlutterRunArguments().apply {
            bundlePath = FlutterMain.findAppBundlePath()
            libraryPath = ""
            // The Dart function "bgmain" is run as the background entrypoint instead of main.
            entrypoint = "bgmain"
        }
        flutterView.runFromBundle(flutterArgs)
    }

    override fun onDestroy() {
        // Removes the foreground notification and the Flutter engine before CallManager frees the
        // native call resources.
        stopForeground(true)
        flutterView.destroy()
        callManager.release()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent != null) {
            callManager.enqueue(intent)
        }
        // With START_STICKY the system may restart the service with a null intent, which is not
        // queued.
        return START_STICKY
    }
}
