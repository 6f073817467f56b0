/*
 * Checks VoipPlugin from the Dart and activity sides through Host. Covered are channel and
 * notification setup, opening and hiding the call screen, and push tokens. Further tests cover the
 * call-id event stream fed by new intents, forwarding of other methods to WebRtcService, and the
 * microphone gate that holds startCall and prepareCall until RECORD_AUDIO is answered. Forwarded
 * calls are seen through the background view's poll and answered through reply.
 */
package voip.plugin

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.beldenix.flutter.CallActivity
import com.google.firebase.messaging.FirebaseMessaging
import io.flutter.plugin.common.EventChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VoipPluginTest {
    /**
     * The call id rides as the scheme-specific part of a beldenix: URI.
     */
    private fun callIntent(id: String, action: String = Intent.ACTION_VIEW) = Intent(action, Uri.parse("beldenix:$id"))

    /**
     * Collects everything the event channel sends under this listener key.
     */
    private fun Host.listen(key: Any): MutableList<Any?> = ArrayList<Any?>().also { got ->
        events.onListen(key, EventChannel.EventSink { got.add(it) })
    }

    private fun Host.pollMethod() = (await(bg("poll")).value as Map<*, *>).let { it["method"] to it["args"] }

    @Test
    fun attachCreatesChannelsAndRegistersBoth() {
        val host = Host().attach()
        val manager = host.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        assertEquals(
            mapOf("CALLS_CHANNEL_INCOMING" to NotificationManager.IMPORTANCE_HIGH, "CALLS_CHANNEL_OUTGOING" to NotificationManager.IMPORTANCE_DEFAULT,
                "FIREBASE_NOTIFICATIONS" to NotificationManager.IMPORTANCE_DEFAULT, "SMS_NOTIFICATIONS" to NotificationManager.IMPORTANCE_HIGH),
            manager.notificationChannels.associate { it.id to it.importance })
        assertEquals(setOf("com.beldenix.flutter.voip.calls", "com.beldenix.flutter.voip.calls.id"), host.messenger.handlers.keys)
    }

    @Test
    fun showCallOpensCallActivityInNewTask() {
        val host = Host().attach()
        val reply = host.call("showCall", mapOf("id" to "a b"))
        val started = shadowOf(host.app).nextStartedActivity
        assertEquals(CallActivity::class.java.name, started.component?.className)
        // An id with a space survives intact as the URI's scheme-specific part.
        assertEquals("a b", started.data?.schemeSpecificPart)
        assertEquals("beldenix", started.data?.scheme)
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        assertTrue(reply.done)
        assertNull(reply.value)
    }

    @Test
    fun getPushIdAnswersTokenOrFirebaseError() {
        val host = Host().attach()
        val first = host.await(host.call("getPushId")).value as Map<*, *>
        assertEquals("firebase", first["provider"])
        assertTrue((first["pushid"] as String).isNotEmpty())
        // A second request gives the same token.
        assertEquals(first, host.await(host.call("getPushId")).value)
        FirebaseMessaging.failure = IllegalStateException("offline")
        try {
            assertEquals("Firebase exception", host.await(host.call("getPushId")).error)
        } finally {
            FirebaseMessaging.failure = null
        }
    }

    @Test
    fun hideCallFinishesCallActivityOrClearsActiveCall() {
        val onCallScreen = Host().attach()
        onCallScreen.activityBinding.onNewIntent(callIntent("c1"))
        // An id other than the active call's leaves the screen open and answers null.
        assertNull(onCallScreen.call("hideCall", mapOf("id" to "other")).value)
        assertFalse(onCallScreen.activity.isFinishing)
        assertTrue(onCallScreen.call("hideCall", mapOf("id" to "c1")).done)
        assertTrue(onCallScreen.activity.isFinishing)

        // With an activity that is not CallActivity, hiding the active call finishes nothing and
        // instead sends null to listeners.
        val elsewhere = Host(Activity::class.java).attach()
        elsewhere.activityBinding.onNewIntent(callIntent("c2"))
        val got = elsewhere.listen("l")
        elsewhere.call("hideCall", mapOf("id" to "c2"))
        assertEquals(listOf(mapOf("callid" to "c2"), null), got)
        assertFalse(elsewhere.activity.isFinishing)
    }

    @Test
    fun listenersGetCurrentCallAndEveryChangeUntilCancelled() {
        val host = Host().attach()
        val a = host.listen("a")
        // A new listener gets the current call at once, null before any intent.
        assertEquals(listOf<Any?>(null), a)
        // A listen with null arguments never receives events; this sink would throw if called.
        host.events.onListen(null, EventChannel.EventSink { throw AssertionError("null arguments listen") })
        host.activityBinding.onNewIntent(callIntent("c1"))
        val b = host.listen("b")
        assertEquals(listOf(mapOf("callid" to "c1")), b)
        // Cancelling null leaves b listening, and after a is cancelled the c2 change reaches only
        // b.
        host.events.onCancel(null)
        host.events.onCancel("a")
        host.activityBinding.onNewIntent(callIntent("c2"))
        assertEquals(listOf(null, mapOf("callid" to "c1"), mapOf("callid" to "c1")), a)
        assertEquals(listOf(mapOf("callid" to "c1"), mapOf("callid" to "c2")), b)
    }

    @Test
    fun newIntentSetsActiveCallAndAnswerStartsCall() {
        val host = Host().attach()
        host.grantMicrophone()
        val got = host.listen("l")
        // Any new intent counts as handled; one without a beldenix: URI sets the active call to
        // null, sent as callid null.
        assertTrue(host.activityBinding.onNewIntent(Intent(Intent.ACTION_MAIN)))
        // ANSWER_ACTION also starts the service with startCall for that id, without a prompt since
        // the microphone was granted.
        assertTrue(host.activityBinding.onNewIntent(callIntent("c9", VoipPlugin.ANSWER_ACTION)))
        host.deliver()
        assertEquals(listOf(null, mapOf("callid" to null), mapOf("callid" to "c9")), got)
        assertEquals("startCall" to mapOf("id" to "c9"), host.pollMethod())
    }

    @Test
    fun otherMethodsGoToServiceAndReplyComesBackUnwrapped() {
        val host = Host().attach()
        val replies = listOf(mapOf("a" to listOf(1, "x")), listOf(mapOf("b" to true)), null)
        for (answer in replies) {
            val dart = host.call("makeCall", mapOf("to" to "123", "video" to false))
            val polled = host.await(host.bg("poll")).value as Map<*, *>
            assertEquals("makeCall" to mapOf("to" to "123", "video" to false), polled["method"] to polled["args"])
            // Whatever the service replies, map, list or null, reaches Dart unchanged.
            host.await(host.bg("reply", mapOf("id" to polled["id"], "result" to answer)))
            assertEquals(answer, host.await(dart).value)
        }
        val noArgs = host.call("hangUpAll")
        assertEquals("hangUpAll" to null, host.pollMethod())
        // No Dart reply exists until the service answers the forwarded call.
        assertFalse(noArgs.done)
    }

    @Test
    fun microphoneGateAsksOnceAndSettlesEveryQueuedCall() {
        val host = Host().attach()
        val first = host.call("startCall", mapOf("id" to "1"))
        val request = shadowOf(host.activity).lastRequestedPermission
        assertEquals(566, request.requestCode)
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), request.requestedPermissions.toList())
        val second = host.call("prepareCall", mapOf("id" to "2"))
        // A second gated call while a request is pending does not ask again.
        assertSame(request, shadowOf(host.activity).lastRequestedPermission)
        // A result under another request code is not handled and settles nothing.
        assertFalse(host.answerPermission(false, requestCode = 1))
        assertFalse(first.done || second.done)
        // prepareCall with a wss argument is not gated and reaches the service at once.
        host.call("prepareCall", mapOf("id" to "3", "wss" to "wss://x"))
        assertEquals("prepareCall" to mapOf("id" to "3", "wss" to "wss://x"), host.pollMethod())

        assertTrue(host.answerPermission(false))
        // A denial fails every queued call with No permissions.
        assertEquals("No permissions" to "No permissions", first.error to second.error)

        val third = host.call("startCall", mapOf("id" to "4"))
        val fourth = host.call("startCall", mapOf("id" to "5"))
        // A grant forwards queued calls in order; their Dart replies still wait for the service.
        assertTrue(host.answerPermission(true))
        assertEquals(listOf("4", "5"), listOf(host.pollMethod(), host.pollMethod()).map { (it.second as Map<*, *>)["id"] })
        assertFalse(third.done || fourth.done)
    }

    @Test
    fun withoutActivityCallsStayQueuedUntilAsked() {
        val host = Host()
        host.plugin.onAttachedToEngine(host.engineBinding)
        host.call("startCall", mapOf("id" to "1"))
        // With no activity attached nothing is requested and the call stays queued.
        assertNull(shadowOf(host.activity).lastRequestedPermission)
        host.plugin.onAttachedToActivity(host.activityBinding)
        host.call("startCall", mapOf("id" to "2"))
        assertTrue(host.answerPermission(true))
        // One grant after attaching releases calls made before and after it, in order.
        assertEquals(listOf("1", "2"), listOf(host.pollMethod(), host.pollMethod()).map { (it.second as Map<*, *>)["id"] })
    }

    @Test
    fun detachAndReattachMoveListenersAndEngineDetachStopsForwarding() {
        val host = Host().attach()
        val got = host.listen("l")
        host.plugin.onDetachedFromActivityForConfigChanges()
        // While detached, new intents and permission results go unseen; reattaching restores both,
        // and the existing listener gets back but never gone.
        host.activityBinding.onNewIntent(callIntent("gone"))
        assertFalse(host.answerPermission(true))
        host.plugin.onReattachedToActivityForConfigChanges(host.activityBinding)
        host.activityBinding.onNewIntent(callIntent("back"))
        assertTrue(host.answerPermission(true))
        assertEquals(listOf(null, mapOf("callid" to "back")), got)

        // After engine detach a call starts no service intent and gets no reply.
        host.plugin.onDetachedFromEngine(host.engineBinding)
        val reply = host.call("makeCall", mapOf("to" to "1"))
        assertNull(shadowOf(host.app).nextStartedService)
        assertFalse(reply.done)
    }
}
