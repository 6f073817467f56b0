// Stand-in for Android's org.webrtc, whose only build on a registry carries Android native
// libraries. It keeps the members that WebRtcService calls and hands the work to webrtc-java
// (dev.onvoid.webrtc), which runs WebRTC on this JVM.
package org.webrtc

import android.content.Context
import dev.onvoid.webrtc.CreateSessionDescriptionObserver
import dev.onvoid.webrtc.PeerConnectionObserver
import dev.onvoid.webrtc.RTCConfiguration
import dev.onvoid.webrtc.RTCIceCandidate
import dev.onvoid.webrtc.RTCIceConnectionState
import dev.onvoid.webrtc.RTCIceGatheringState
import dev.onvoid.webrtc.RTCOfferOptions
import dev.onvoid.webrtc.RTCPeerConnection
import dev.onvoid.webrtc.RTCSdpType
import dev.onvoid.webrtc.RTCSessionDescription
import dev.onvoid.webrtc.RTCSignalingState
import dev.onvoid.webrtc.SetSessionDescriptionObserver
import dev.onvoid.webrtc.media.audio.AudioOptions
import dev.onvoid.webrtc.media.audio.AudioTrackSource
import org.webrtc.audio.AudioDeviceModule
import org.webrtc.audio.JavaAudioDeviceModule

class MediaConstraints {
    class KeyValuePair(val key: String, val value: String)

    val mandatory = ArrayList<KeyValuePair>()
    val optional = ArrayList<KeyValuePair>()

    /** The last value given for any of keys; mandatory ones win. */
    private fun flag(vararg keys: String) =
        (optional + mandatory).lastOrNull { it.key in keys }?.value?.toBoolean()

    /** Audio constraints that webrtc-java's AudioOptions has; the others have no effect. */
    internal fun audioOptions() = AudioOptions().apply {
        echoCancellation = flag("echoCancellation", "googEchoCancellation", "googEchoCancellation2", "googDAEchoCancellation") ?: true
        autoGainControl = flag("googAutoGainControl", "googAutoGainControl2") ?: true
        noiseSuppression = flag("googNoiseSuppression") ?: true
        highpassFilter = flag("googHighpassFilter") ?: true
    }
}

class SessionDescription(val type: Type, val description: String) {
    /**
     * Only OFFER and ANSWER, unlike Android's, which also has PRANSWER and ROLLBACK.
     */
    enum class Type { OFFER, ANSWER }

    internal fun toRtc() = RTCSessionDescription(RTCSdpType.valueOf(type.name), description)
}

interface SdpObserver {
    fun onCreateSuccess(p0: SessionDescription?)
    fun onSetSuccess()
    fun onCreateFailure(p0: String?)
    fun onSetFailure(p0: String?)
}

class IceCandidate(val sdp: String)

class DataChannel

class RtpReceiver

class AudioSource internal constructor(internal val source: AudioTrackSource) {
    /** webrtc-java frees a source with the last track that uses it, which the connection disposes. */
    fun dispose() {}
}

class AudioTrack internal constructor(internal val track: dev.onvoid.webrtc.media.audio.AudioTrack)

class MediaStream internal constructor(internal val id: String) {
    internal val tracks = ArrayList<AudioTrack>()

    fun addTrack(track: AudioTrack) = tracks.add(track)
}

class PeerConnectionDependencies private constructor(internal val observer: PeerConnection.Observer) {
    class Builder internal constructor(private val observer: PeerConnection.Observer) {
        fun createPeerConnectionDependencies() = PeerConnectionDependencies(observer)
    }

    companion object {
        fun builder(observer: PeerConnection.Observer) = Builder(observer)
    }
}

class PeerConnection internal constructor(
    private val audioDevice: JavaAudioDeviceModule?,
    factory: dev.onvoid.webrtc.PeerConnectionFactory,
    observer: Observer
) {
    enum class SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PR_ANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PR_ANSWER, CLOSED }
    enum class IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }
    enum class IceGatheringState { NEW, GATHERING, COMPLETE }

    /** ICE servers are not passed on: the project configures none. */
    class RTCConfiguration(val iceServers: List<Any>)

    /** Streams, data channels and tracks of the peer are not passed on: the project ignores them. */
    interface Observer {
        fun onSignalingChange(p0: SignalingState?)
        fun onIceConnectionChange(p0: IceConnectionState?)
        fun onIceConnectionReceivingChange(p0: Boolean)
        fun onIceGatheringChange(state: IceGatheringState?)
        fun onIceCandidate(p0: IceCandidate?)
        fun onIceCandidatesRemoved(p0: Array<out IceCandidate>?)
        fun onAddStream(p0: MediaStream?)
        fun onRemoveStream(p0: MediaStream?)
        fun onDataChannel(p0: DataChannel?)
        fun onRenegotiationNeeded()
        fun onAddTrack(p0: RtpReceiver?, p1: Array<out MediaStream>?)
    }

    private val streams = ArrayList<MediaStream>()
    private val connection: RTCPeerConnection = factory.createPeerConnection(RTCConfiguration(), object : PeerConnectionObserver {
        override fun onSignalingChange(state: RTCSignalingState) = observer.onSignalingChange(SignalingState.valueOf(state.name))
        override fun onIceConnectionChange(state: RTCIceConnectionState) = observer.onIceConnectionChange(IceConnectionState.valueOf(state.name))
        override fun onIceConnectionReceivingChange(receiving: Boolean) = observer.onIceConnectionReceivingChange(receiving)
        override fun onIceGatheringChange(state: RTCIceGatheringState) = observer.onIceGatheringChange(IceGatheringState.valueOf(state.name))
        override fun onIceCandidate(candidate: RTCIceCandidate) = observer.onIceCandidate(IceCandidate(candidate.sdp))
        override fun onIceCandidatesRemoved(candidates: Array<out RTCIceCandidate>) =
            observer.onIceCandidatesRemoved(candidates.map { IceCandidate(it.sdp) }.toTypedArray())
        override fun onRenegotiationNeeded() = observer.onRenegotiationNeeded()
    })

    fun addStream(stream: MediaStream): Boolean {
        stream.tracks.forEach { connection.addTrack(it.track, listOf(stream.id)) }
        return streams.add(stream)
    }

    /** The offer constraints that the project sets (OfferToReceive*, DtlsSrtpKeyAgreement) have no counterpart in RTCOfferOptions. */
    fun createOffer(observer: SdpObserver, constraints: MediaConstraints) {
        connection.createOffer(RTCOfferOptions(), object : CreateSessionDescriptionObserver {
            override fun onSuccess(description: RTCSessionDescription) =
                observer.onCreateSuccess(SessionDescription(SessionDescription.Type.OFFER, description.sdp))
            override fun onFailure(error: String?) = observer.onCreateFailure(error)
        })
    }

    fun setLocalDescription(observer: SdpObserver, sdp: SessionDescription?) {
        connection.setLocalDescription(sdp?.toRtc(), setObserver(observer))
    }

    /**
     * Once the peer's answer is set, the call's audio starts, and with it the recording. webrtc-java
     * throws for an sdp it can't parse, where Android reports it to the observer.
     */
    fun setRemoteDescription(observer: SdpObserver, sdp: SessionDescription) {
        try {
            connection.setRemoteDescription(sdp.toRtc(), setObserver(observer) { audioDevice?.startRecording() })
        } catch (e: Error) {
            observer.onSetFailure(e.message)
        }
    }

    private fun setObserver(observer: SdpObserver, then: () -> Unit = {}) = object : SetSessionDescriptionObserver {
        override fun onSuccess() {
            observer.onSetSuccess()
            then()
        }
        override fun onFailure(error: String?) = observer.onSetFailure(error)
    }

    /** Closes the connection and disposes the tracks of its streams. */
    fun dispose() {
        connection.senders.forEach { connection.removeTrack(it) }
        connection.close()
        streams.forEach { stream -> stream.tracks.forEach { it.track.dispose() } }
        streams.clear()
    }
}

class PeerConnectionFactory private constructor(private val audioDevice: JavaAudioDeviceModule?) {
    private val factory = dev.onvoid.webrtc.PeerConnectionFactory(audioDevice?.module)

    class Options

    class InitializationOptions private constructor() {
        class Builder internal constructor() {
            fun createInitializationOptions() = InitializationOptions()
        }

        companion object {
            /**
             * The context is ignored.
             */
            fun builder(context: Context) = Builder()
        }
    }

    class Builder internal constructor() {
        private var audioDevice: AudioDeviceModule? = null

        /**
         * The options are dropped, unlike Android, whose builder passes them to the native
         * factory.
         */
        fun setOptions(options: Options) = this

        fun setAudioDeviceModule(audioDevice: AudioDeviceModule) = apply { this.audioDevice = audioDevice }

        fun createPeerConnectionFactory(): PeerConnectionFactory {
            check(initialized) { "PeerConnectionFactory.initialize was not called before creating a PeerConnectionFactory." }
            // Any other AudioDeviceModule implementation fails this cast with ClassCastException,
            // where Android accepts any implementation.
            return PeerConnectionFactory(audioDevice as JavaAudioDeviceModule?)
        }
    }

    /**
     * Always returns a connection, where Android's gives null if the native connection can't be
     * made.
     */
    fun createPeerConnection(config: PeerConnection.RTCConfiguration, dependencies: PeerConnectionDependencies): PeerConnection? =
        PeerConnection(audioDevice, factory, dependencies.observer)

    fun createAudioSource(constraints: MediaConstraints) = AudioSource(factory.createAudioSource(constraints.audioOptions()))

    fun createAudioTrack(id: String, source: AudioSource) = AudioTrack(factory.createAudioTrack(id, source.source))

    fun createLocalMediaStream(id: String) = MediaStream(id)

    fun dispose() = factory.dispose()

    companion object {
        @Volatile
        private var initialized = false

        fun initialize(options: InitializationOptions) {
            // Only sets the flag, unlike Android, which also loads and initializes the native
            // library here.
            initialized = true
        }

        fun builder() = Builder()
    }
}
