/*
 * Drives WebRtcService under Robolectric from both ends. Android starts it with intents carrying
 * method, args and an optional ResultReceiver, and its background view's Dart code calls poll,
 * reply, updateCallBanner, setRingtoneState and stop on "native_service". Started intents queue
 * until poll hands them out with a counting id, and reply routes a result back by that id. Banner
 * calls drive notifications, foreground state, audio focus and the proximity wake lock; other
 * tests cover ringing, teardown and unknown methods.
 */
package com.beldenix.service

import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.ResultReceiver
import android.os.Vibrator
import androidx.core.app.NotificationCompat
import com.beldenix.flutter.CallActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.util.DataSource
import voip.plugin.Host
import voip.plugin.VoipPlugin

@RunWith(RobolectricTestRunner::class)
class WebRtcServiceTest {
    private val host = Host()
    private val notifications get() = shadowOf(host.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
    private val audio get() = host.app.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    /**
     * Tests that change shadows, such as wake-lock support or ring volume, do so before calling
     * this, so the service's onCreate sees them.
     */
    private fun created() = host.apply { createService() }

    /**
     * Args travel as a string and the receiver as a parcelable extra; deliver() then runs
     * onStartCommand for the queued intent.
     */
    private fun start(method: String, args: String = "{}", receiver: ResultReceiver? = null) {
        host.app.startService(Intent(host.app, WebRtcService::class.java).putExtra("method", method).putExtra("args", args).putExtra("result", receiver))
        host.deliver()
    }

    private fun poll() = host.await(host.bg("poll")).value as Map<*, *>

    /**
     * Sends a banner update with a fixed dial number and empty cause; only state, direction,
     * muteRing and shown vary.
     */
    private fun banner(id: String, state: Int, direction: Int = 0, muteRing: Boolean = false, shown: Boolean = false) =
        host.await(host.bg("updateCallBanner", mapOf("id" to id, "state" to state, "direction" to direction, "dialnum" to "+1 (202) 555", "cause" to "", "muteRing" to muteRing, "shown" to shown)))

    @Test
    fun startRegistersPluginsRunsBgmainAndQueuesIntents() {
        created()
        val view = host.bgView
        assertEquals(setOf("io.flutter.plugins.sharedpreferences", "io.flutter.plugins.firebaseauth.FirebaseAuthPlugin",
            "io.flutter.plugins.firebase.core.FirebaseCorePlugin", "io.flutter.plugins.firebase.crashlytics.firebasecrashlytics.FirebaseCrashlyticsPlugin",
            "org.beldenix.voip_plugin.service"), view.registrars.keys)
        assertEquals(setOf("native_service"), view.messenger.handlers.keys)
        val service = host.service!!.get()
        // A null intent, as Android sends when restarting a sticky service, still returns
        // START_STICKY and queues nothing, so the first poll sees method a.
        assertEquals(Service.START_STICKY, service.onStartCommand(null, 0, 1))
        assertEquals(Service.START_STICKY, service.onStartCommand(Intent().putExtra("method", "a").putExtra("args", "{}"), 0, 2))
        assertEquals("a", poll()["method"])
    }

    @Test
    fun pollWaitsForTheNextIntentAndCountsIdsFromOne() {
        created()
        val waiting = host.bg("poll")
        Thread.sleep(50)
        host.idle()
        // A poll made before any intent exists stays pending even after the looper runs.
        assertFalse(waiting.done)
        // Args are read leniently: single-quoted keys give a map and "[1,2]" a list; ids start at
        // 1 and arrive as Long.
        start("first", "{'n':1}")
        start("second", "[1,2]")
        assertEquals(mapOf("id" to 1L, "method" to "first", "args" to mapOf("n" to 1)), host.await(waiting).value)
        assertEquals(mapOf("id" to 2L, "method" to "second", "args" to listOf(1, 2)), poll())
    }

    @Test
    fun replyReachesTheIntentsReceiverAndIsAlwaysAcknowledged() {
        created()
        var got: String? = null
        start("withReceiver", receiver = object : ResultReceiver(Handler(Looper.getMainLooper())) {
            override fun onReceiveResult(resultCode: Int, resultData: Bundle?) { got = resultData?.getString("result") }
        })
        start("withoutReceiver")
        val first = poll()["id"]
        val second = poll()["id"]
        // The result is serialized to JSON and handed to the intent's receiver under the key
        // result.
        assertTrue(host.await(host.bg("reply", mapOf("id" to first, "result" to mapOf("ok" to listOf(true))))).done)
        assertEquals("{\"ok\":[true]}", got)
        // Replying to an intent without a receiver, or to an id never handed out, still completes.
        assertTrue(host.await(host.bg("reply", mapOf("id" to second, "result" to 1))).done)
        assertTrue(host.await(host.bg("reply", mapOf("id" to 99, "result" to 1))).done)
    }

    @Test
    fun bannersTakeIdsFrom200AndLowestActiveOneIsForeground() {
        val proximity = PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK
        // With proximity locks reported as supported the service takes one; the next test leaves
        // them unsupported and none is created.
        shadowOf(host.app.getSystemService(PowerManager::class.java)).setIsWakeLockLevelSupported(proximity, true)
        created()
        val service = shadowOf(host.service!!.get())
        banner("a", 0)
        assertEquals(200, service.lastForegroundNotificationId)
        val focus = shadowOf(audio).lastAudioFocusRequest
        assertEquals(AudioManager.STREAM_VOICE_CALL to AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE, focus.streamType to focus.durationHint)
        val wakeLock = ShadowPowerManager.getLatestWakeLock()
        assertTrue(wakeLock.isHeld)

        // Trace: a (state 0) holds 200, b (state 4) takes 201 and becomes foreground; once a also
        // reaches state 4, the lower id 200 wins while 201 stays posted.
        banner("b", 4)
        assertEquals(201, service.lastForegroundNotificationId)
        assertNotNull(notifications.getNotification(200))
        banner("a", 4)
        assertEquals(200, service.lastForegroundNotificationId)
        assertNotNull(notifications.getNotification(201))

        // State 7 removes a's notification and 201 becomes foreground; c then reuses the freed id
        // 200.
        banner("a", 7)
        assertNull(notifications.getNotification(200))
        assertEquals(201, service.lastForegroundNotificationId)
        banner("c", 0)
        assertNotNull(notifications.getNotification(200))
        // Focus is kept while c remains; only when c also reaches state 7 is focus abandoned and
        // the wake lock released, with b left in state 6.
        banner("b", 6)
        assertNull(shadowOf(audio).lastAbandonedAudioFocusListener)
        banner("c", 7)
        assertNotNull(shadowOf(audio).lastAbandonedAudioFocusListener)
        assertFalse(wakeLock.isHeld)
    }

    @Test
    fun disposedForegroundBannerIsStoppedWithoutProximityLock() {
        created()
        banner("a", 4)
        banner("a", 7)
        // Removing the foreground banner stops foreground; with proximity locks unsupported, no
        // wake lock was ever created.
        assertTrue(shadowOf(host.service!!.get()).isForegroundStopped)
        assertNull(notifications.getNotification(200))
        assertNull(ShadowPowerManager.getLatestWakeLock())
        // Ids restart at 200 once none is in use.
        banner("b", 0)
        assertEquals(200, shadowOf(host.service!!.get()).lastForegroundNotificationId)
    }

    @Test
    fun notificationShowsTheCallAndItsActionsReachTheService() {
        created()
        banner("in", 0)
        val incoming = notifications.getNotification(200)
        assertEquals(VoipPlugin.INCOMING_CHANNEL_ID, incoming.channelId)
        assertEquals("+1 (202) 555" to "INCOMING call", incoming.extras.getString(Notification.EXTRA_TITLE) to incoming.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(Notification.CATEGORY_CALL, incoming.category)
        assertEquals(NotificationCompat.PRIORITY_MAX, @Suppress("DEPRECATION") incoming.priority)
        assertEquals(Notification.VISIBILITY_PUBLIC, incoming.visibility)
        assertNotNull(incoming.fullScreenIntent)
        assertEquals(listOf("Answer", "Mute", "Cancel"), incoming.actions.map { it.title })

        // Answer opens CallActivity with ANSWER_ACTION, while tapping the banner opens it with
        // ACTION_VIEW; both carry the id in a beldenix: URI.
        incoming.actions[0].actionIntent.send()
        val answer = shadowOf(host.app).nextStartedActivity
        assertEquals(Triple(CallActivity::class.java.name, VoipPlugin.ANSWER_ACTION, "beldenix:in"), Triple(answer.component?.className, answer.action, answer.dataString))
        incoming.contentIntent.send()
        assertEquals(Intent.ACTION_VIEW to "beldenix:in", shadowOf(host.app).nextStartedActivity.let { it.action to it.dataString })
        // Mute, Cancel and dismissing the notification each start the service with an intent,
        // which deliver() runs, so they reach Dart through poll in this order.
        for (sent in listOf(incoming.actions[1].actionIntent, incoming.actions[2].actionIntent, incoming.deleteIntent)) {
            sent.send()
            host.deliver()
        }
        val id = mapOf("id" to "in")
        assertEquals(listOf("muteRing" to id, "stopCall" to id, "stopCall" to id), List(3) { poll().let { it["method"] to it["args"] } })

        // With muteRing set the Mute action is dropped.
        banner("in", 0, muteRing = true)
        assertEquals(listOf("Answer", "Cancel"), notifications.getNotification(200).actions.map { it.title })
        // An outgoing banner goes to the outgoing channel, gets no full-screen intent and offers
        // only Cancel; in state 6 it has no actions at all.
        banner("out", 3, direction = 1, shown = true)
        val outgoing = notifications.getNotification(201)
        assertEquals(Triple(VoipPlugin.OUTGOING_CHANNEL_ID, "OUTGOING call", "progress"), Triple(outgoing.channelId, outgoing.extras.getString(Notification.EXTRA_TEXT), outgoing.category))
        assertNull(outgoing.fullScreenIntent)
        assertEquals(listOf("Cancel"), outgoing.actions.map { it.title })
        banner("out", 6, direction = 1, shown = true)
        assertNull(notifications.getNotification(201).actions)
    }

    @Test
    fun ringtoneAndVibrationFollowRingerMode() {
        val players = ArrayList<MediaPlayer>()
        val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
        // Media info for the default ringtone lets the shadow player prepare it, and the create
        // listener records every MediaPlayer the service builds.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(host.app, uri), ShadowMediaPlayer.MediaInfo(1000, 0))
        ShadowMediaPlayer.setCreateListener { player, _ -> players.add(player) }
        audio.setStreamVolume(AudioManager.STREAM_RING, 5, 0)
        val vibrator = shadowOf(host.app.getSystemService(Vibrator::class.java))
        created()
        fun ring(ring: Boolean, vibro: Boolean) = host.await(host.bg("setRingtoneState", mapOf("ring" to ring, "vibro" to vibro)))

        ring(ring = true, vibro = true)
        assertTrue(players.single().isPlaying)
        assertTrue(vibrator.isVibrating)
        // Repeating the same state creates no second player.
        ring(ring = true, vibro = true)
        assertEquals(1, players.size)
        // Turning ring off releases the player, shown by its END state, while vibration keeps
        // going.
        ring(ring = false, vibro = true)
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.single()).state)
        assertTrue(vibrator.isVibrating)

        // In vibrate mode ringing starts no player but vibrates; in silent mode neither happens.
        audio.ringerMode = AudioManager.RINGER_MODE_VIBRATE
        ring(ring = true, vibro = true)
        assertEquals(1, players.size)
        assertTrue(vibrator.isVibrating)
        audio.ringerMode = AudioManager.RINGER_MODE_SILENT
        ring(ring = true, vibro = true)
        assertEquals(1, players.size)
        assertFalse(vibrator.isVibrating)
    }

    @Test
    fun stopEndsTheServiceAndDestroyReleasesEverything() {
        shadowOf(host.app.getSystemService(PowerManager::class.java)).setIsWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, true)
        created()
        val view = host.bgView
        // A foreground banner and vibration are running, so teardown has something to release.
        banner("a", 4)
        host.await(host.bg("setRingtoneState", mapOf("ring" to false, "vibro" to true)))
        // stop only makes the service stop itself; destroy() then runs onDestroy, which clears
        // notifications, abandons focus, releases the wake lock, stops vibration and removes the
        // view from running.
        assertTrue(host.await(host.bg("stop")).done)
        assertTrue(shadowOf(host.service!!.get()).isStoppedBySelf)
        host.service!!.destroy()
        assertTrue(notifications.allNotifications.isEmpty())
        assertNotNull(shadowOf(audio).lastAbandonedAudioFocusListener)
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
        assertFalse(shadowOf(host.app.getSystemService(Vibrator::class.java)).isVibrating)
        assertFalse(view in io.flutter.view.FlutterNativeView.running)
        Thread.sleep(100)
        // After teardown a poll on the old view completes with null instead of waiting.
        val late = host.await(host.bg("poll", view = view))
        assertTrue(late.done)
        assertNull(late.value)
    }

    @Test
    fun otherMethodsAreNotImplemented() {
        created()
        // Unknown methods answer notImplemented at once, without await.
        assertTrue(host.bg("dial").notImplemented)
    }
}
