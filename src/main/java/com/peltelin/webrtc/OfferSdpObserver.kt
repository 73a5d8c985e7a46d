/*
 * Turns an offer-creation callback into a coroutine result: the created description resumes the
 * continuation, a create failure resumes it with an Exception holding the error text, and set
 * callbacks do nothing.
 */
package com.peltelin.webrtc

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

private class OfferSdpObserver(
    private val continuation: CancellableContinuation<SessionDescription>,
) : SdpObserver {
    override fun onCreateSuccess(sessionDescription: SessionDescription) {
        continuation.resume(sessionDescription)
    }

    override fun onCreateFailure(error: String?) {
        continuation.resumeWithException(Exception(error))
    }

    override fun onSetSuccess() = Unit

    override fun onSetFailure(error: String?) = Unit
}
