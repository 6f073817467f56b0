// Stand-in for Android's org.webrtc audio device: there is no sound card here, so it wraps
// webrtc-java's headless audio device. Like Android's recorder, which can't open without
// RECORD_AUDIO, it reports an init error through AudioRecordErrorCallback when a call's audio
// would start recording and that permission isn't granted.
package org.webrtc.audio

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import dev.onvoid.webrtc.media.audio.HeadlessAudioDeviceModule

interface AudioDeviceModule {
    fun release()
}

class JavaAudioDeviceModule private constructor(
    private val context: Context,
    private val recordErrorCallback: AudioRecordErrorCallback?
) : AudioDeviceModule {
    private var headless: HeadlessAudioDeviceModule? = null

    /** Made when a factory needs it, again after a release, as Android's module does. */
    internal val module get() = headless ?: HeadlessAudioDeviceModule().also { headless = it }

    /**
     * Both enums have no constants, unlike Android's, which name the kinds of start failure.
     */
    enum class AudioTrackStartErrorCode
    enum class AudioRecordStartErrorCode

    interface AudioTrackErrorCallback {
        fun onWebRtcAudioTrackInitError(p0: String?)
        fun onWebRtcAudioTrackStartError(p0: AudioTrackStartErrorCode?, p1: String?)
        fun onWebRtcAudioTrackError(p0: String?)
    }

    interface AudioRecordErrorCallback {
        fun onWebRtcAudioRecordInitError(p0: String?)
        fun onWebRtcAudioRecordStartError(errorCode: AudioRecordStartErrorCode?, p0: String?)
        fun onWebRtcAudioRecordError(p0: String?)
    }

    /** Hardware effects and stereo are kept without effect: the headless device has neither. */
    class Builder internal constructor(private val context: Context) {
        private var recordErrorCallback: AudioRecordErrorCallback? = null

        fun setUseHardwareAcousticEchoCanceler(use: Boolean) = this
        fun setUseHardwareNoiseSuppressor(use: Boolean) = this
        fun setUseStereoInput(use: Boolean) = this
        fun setUseStereoOutput(use: Boolean) = this
        /**
         * The callback is dropped and never called, unlike Android, which reports playout errors
         * to it.
         */
        fun setAudioTrackErrorCallback(callback: AudioTrackErrorCallback) = this
        fun setAudioRecordErrorCallback(callback: AudioRecordErrorCallback) = apply { recordErrorCallback = callback }
        fun createAudioDeviceModule() = JavaAudioDeviceModule(context, recordErrorCallback)
    }

    internal fun startRecording() {
        if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            recordErrorCallback?.onWebRtcAudioRecordInitError("AudioRecord init failed: RECORD_AUDIO is not granted")
        }
    }

    override fun release() {
        headless?.dispose()
        headless = null
    }

    companion object {
        fun builder(context: Context) = Builder(context)
    }
}
