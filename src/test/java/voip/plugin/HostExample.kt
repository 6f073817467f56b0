/*
 * Lets tests play both the Flutter engine and the Dart code around VoipPlugin and WebRtcService on
 * Robolectric's main looper. Reply records what a method call answers. Host wires the plug-in to a
 * messenger and an activity, calls its channels as Dart would, and feeds every intent started for
 * WebRtcService into one ServiceController. A Dart call thus goes call(), plug-in, started intent,
 * deliver(), service, and its result returns once the background view's Dart side calls poll and
 * then reply; await pumps the looper until then.
 */
package voip.plugin

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Looper
import com.beldenix.flutter.CallActivity
import com.beldenix.service.WebRtcService
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.view.FlutterNativeView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** What a Dart caller gets back from a method call. */
class Reply : MethodChannel.Result {
    /**
     * Volatile so await's loop sees completion from any thread; every result path sets it last.
     */
    @Volatile var done = false
    var value: Any? = null
    var error: String? = null
    var notImplemented = false

    override fun success(result: Any?) { value = result; done = true }
    /**
     * Only the error code is kept; tests compare it with strings such as "Id is null".
     */
    override fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?) { error = errorCode; done = true }
    override fun notImplemented() { notImplemented = true; done = true }
}

/**
 * Plays the Flutter engine's part under Robolectric: attaches VoipPlugin with the application
 * context and a messenger, then to an activity; hands each intent that is started for
 * WebRtcService to that service; and plays the Dart side on the plug-in's channels and on the
 * background view's "native_service" channel.
 */
class Host(activityClass: Class<out Activity> = CallActivity::class.java) {
    val app = RuntimeEnvironment.getApplication()
    val messenger = BinaryMessenger()
    val engineBinding = FlutterPluginBinding(app, messenger)
    /**
     * The activity is created, started and resumed before any plug-in is attached.
     */
    val activity: Activity = Robolectric.buildActivity(activityClass).setup().get()
    val activityBinding = ActivityPluginBinding(activity)
    val plugin = VoipPlugin()
    var service: ServiceController<WebRtcService>? = null
    /**
     * Counts start ids across all delivered intents, so each onStartCommand gets the next one.
     */
    private var startId = 0

    /**
     * Engine first, then activity, the order Flutter attaches an ActivityAware plug-in; tests
     * needing the engine alone call onAttachedToEngine themselves.
     */
    fun attach() = apply {
        plugin.onAttachedToEngine(engineBinding)
        plugin.onAttachedToActivity(activityBinding)
    }

    fun grantMicrophone() = shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)

    /** Dart calls [method] on channel com.beldenix.flutter.voip.calls. */
    fun call(method: String, args: Any? = null) = Reply().also {
        (messenger.handlers["com.beldenix.flutter.voip.calls"] as MethodChannel.MethodCallHandler).onMethodCall(MethodCall(method, args), it)
        // Runs at once any service intent the plug-in started; the Reply may stay pending until
        // the service side answers.
        deliver()
    }

    val events get() = messenger.handlers["com.beldenix.flutter.voip.calls.id"] as EventChannel.StreamHandler

    /** The engine hands the permission dialog's answer to the activity's listeners. */
    fun answerPermission(granted: Boolean, requestCode: Int = 566): Boolean {
        // Granting in the shadow first makes later permission checks see the grant. 566 is the
        // request code VoipPluginTest sees the plug-in use.
        if (granted) grantMicrophone()
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // True when some listener handled the code; intents started in response are then
        // delivered.
        return activityBinding.onRequestPermissionsResult(requestCode, arrayOf(Manifest.permission.RECORD_AUDIO), intArrayOf(result)).also { deliver() }
    }

    /** Android creates WebRtcService once. */
    fun createService() = service ?: Robolectric.buildService(WebRtcService::class.java).create().also { service = it }

    /** Android starts WebRtcService with every intent started for it. */
    fun deliver() {
        while (true) {
            // nextStartedService takes the intent off the shadow's queue, so the loop ends once
            // every started intent is consumed.
            val intent = shadowOf(app).nextStartedService ?: return
            // Intents for other services are dropped.
            if (intent.component?.className != WebRtcService::class.java.name) continue
            // Creates the service on the first intent if no test did so earlier.
            createService().withIntent(intent).startCommand(0, ++startId)
        }
    }

    /** The background view that runs entrypoint "bgmain". */
    val bgView get() = FlutterNativeView.running.last { it.runArguments?.entrypoint == "bgmain" }

    /** The Dart side of [view] calls [method] on "native_service". */
    fun bg(method: String, args: Any? = null, view: FlutterNativeView = bgView) = Reply().also {
        (view.messenger.handlers["native_service"] as MethodChannel.MethodCallHandler).onMethodCall(MethodCall(method, args), it)
    }

    /** Runs the main looper until [reply] is answered, or [millis] pass. */
    fun await(reply: Reply, millis: Long = 10_000): Reply {
        val end = System.currentTimeMillis() + millis
        while (!reply.done && System.currentTimeMillis() < end) {
            // Runs everything posted to the main looper; between rounds the sleep lets other
            // threads progress.
            shadowOf(Looper.getMainLooper()).idle()
            if (!reply.done) Thread.sleep(5)
        }
        // Returned even on timeout, so callers must check done or the value they expect.
        return reply
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()
}

/** The start: `mvn -q test -Dtest=HostExample` shows a Dart call reaching WebRtcService and its reply coming back. */
@RunWith(RobolectricTestRunner::class)
class HostExample {
    @Test
    fun roundTrip() {
        val host = Host().attach()
        // Granted first so startCall is not held back waiting for the permission answer.
        host.grantMicrophone()
        println("Dart  -> plug-in : startCall {id: call-1}")
        val startCall = host.call("startCall", mapOf("id" to "call-1"))
        val poll = host.await(host.bg("poll"))
        println("bgmain -> poll   : ${poll.value}")
        val id = (poll.value as Map<*, *>)["id"]
        // The service side answers the polled intent by its id; the plug-in then completes the
        // waiting Dart call with that result.
        val reply = host.await(host.bg("reply", mapOf("id" to id, "result" to mapOf("state" to "calling"))))
        println("bgmain -> reply  : ${reply.value}")
        host.await(startCall)
        println("Dart  <- plug-in : ${startCall.value}")
        check(startCall.value == mapOf("state" to "calling"))
        host.await(host.bg("stop"))
        // Stop, then destroy, so the service releases what it held.
        host.service?.destroy()
    }
}
