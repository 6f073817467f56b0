/*
 * Tests the service's peer-to-peer WebRTC methods through the background "native_service" channel,
 * with a second webrtc-java peer as the remote side. offer() asks the service for an SDP offer
 * under an id. answer() has the local peer answer it, and connect() hands that answer back under
 * an id. The tests check the offer's shape, which answers are accepted, that disposing frees the
 * UDP port, and that a recording failure surfaces through poll.
 */
package com.beldenix.service

import android.Manifest
import dev.onvoid.webrtc.CreateSessionDescriptionObserver
import dev.onvoid.webrtc.PeerConnectionFactory
import dev.onvoid.webrtc.RTCAnswerOptions
import dev.onvoid.webrtc.RTCConfiguration
import dev.onvoid.webrtc.RTCSdpType
import dev.onvoid.webrtc.RTCSessionDescription
import dev.onvoid.webrtc.SetSessionDescriptionObserver
import dev.onvoid.webrtc.media.audio.HeadlessAudioDeviceModule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import voip.plugin.Host
import java.net.BindException
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class WebRtcP2PTest {
    private val host = Host().apply { createService() }

    /**
     * Waits up to 30 seconds, three times await's default, and casts the reply's value to the
     * offer's SDP text.
     */
    private fun offer(id: String) = host.await(host.bg("createP2P", mapOf("id" to id)), 30_000).value as String

    private fun connect(id: String, sdp: String?) = host.await(host.bg("connectP2P", mapOf("id" to id, "sdp" to sdp)))

    /** The peer: a second webrtc-java connection answers the offer. */
    private fun answer(offer: String): String {
        val connection = peerFactory.createPeerConnection(RTCConfiguration()) { }
        val answer = CompletableFuture<String>()
        connection.setRemoteDescription(RTCSessionDescription(RTCSdpType.OFFER, offer), object : SetSessionDescriptionObserver {
            override fun onSuccess() = connection.createAnswer(RTCAnswerOptions(), object : CreateSessionDescriptionObserver {
                override fun onSuccess(description: RTCSessionDescription) { answer.complete(description.sdp) }
                override fun onFailure(error: String) { answer.completeExceptionally(AssertionError(error)) }
            })
            override fun onFailure(error: String) { answer.completeExceptionally(AssertionError(error)) }
        })
        // A failure from either observer surfaces here as an ExecutionException wrapping the
        // AssertionError; a peer that never answers fails after 10 seconds with a
        // TimeoutException.
        return answer.get(10, TimeUnit.SECONDS)
    }

    @Test
    fun createP2PAnswersOfferWithOneLinePerCandidate() {
        val text = offer("c1")
        assertTrue(text.startsWith("v=0"))
        assertTrue("m=audio" in text)
        // SDP lines end in CRLF, and after the last CRLF the offer carries its candidates joined
        // by bare newlines, so every piece must be an a=candidate: line; trimEnd drops a trailing
        // newline that would leave an empty piece.
        val candidates = text.substringAfterLast("\r\n").trimEnd('\n').split("\n")
        assertTrue(candidates.isNotEmpty() && candidates.all { it.startsWith("a=candidate:") })
        assertEquals("Id is null", host.await(host.bg("createP2P", mapOf<String, Any>())).error)
    }

    @Test
    fun connectP2PSetsTheAnswerAndRejectsBadOnes() {
        host.grantMicrophone()
        val offer = offer("c1")
        // A blank SDP still completes the call, whereas unparsable text and a valid answer sent to
        // an id with no connection both fail.
        assertTrue(connect("c1", " ").done)
        assertEquals("Remote sdp set failed", connect("c1", "not an sdp").error)
        assertEquals("Remote sdp set failed", connect("c2", answer(offer)).error)
        assertEquals("Id is null", host.await(host.bg("connectP2P", mapOf("sdp" to offer))).error)
        val set = connect("c1", answer(offer))
        assertTrue(set.done)
        assertNull(set.error)
    }

    @Test
    fun disposeP2PReleasesTheConnection() {
        // Candidate lines read "a=candidate:<foundation> <component> <transport> <priority>
        // <address> <port> typ host", so tokens 4 and 5 give the host UDP address; binding it here
        // must fail while the connection holds it.
        val port = offer("c1").lines().first { " udp " in it && " typ host" in it }.split(" ").let { InetSocketAddress(it[4], it[5].toInt()) }
        assertTrue(runCatching { DatagramSocket(port).close() }.exceptionOrNull() is BindException)
        assertTrue(host.await(host.bg("disposeP2P", mapOf("id" to "c1"))).done)
        DatagramSocket(port).close()
        // Disposing removed c1, so a valid answer sent to it now fails like one sent to an unknown
        // id.
        assertEquals("Remote sdp set failed", connect("c1", answer(offer("c2"))).error)
    }

    @Test
    fun recordingWithoutMicrophoneReachesDartAsAsyncError() {
        shadowOf(host.app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        val offer = offer("c1")
        connect("c1", answer(offer))
        // The failure reaches Dart through poll, as an entry with method asyncError whose args
        // hold code 0 and a non-empty message.
        val error = host.await(host.bg("poll")).value as Map<*, *>
        assertEquals("asyncError", error["method"])
        assertEquals(0, (error["args"] as Map<*, *>)["code"])
        assertTrue(((error["args"] as Map<*, *>)["message"] as String).isNotEmpty())
    }

    companion object {
        /**
         * Built on first use and shared by every test in the process; the headless audio module
         * lets the answering peer run without audio hardware.
         */
        private val peerFactory by lazy { PeerConnectionFactory(HeadlessAudioDeviceModule()) }
    }
}
