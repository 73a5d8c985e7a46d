/*
 * Turns a set-description callback into a coroutine result: success resumes the continuation with
 * Unit, failure resumes it with an Exception carrying the error text, and create callbacks do
 * nothing.
 */
package com.peltelin.webrtc

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CancellableContinuation
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

private class LocalDescriptionObserver(
    private val continuation: CancellableContinuation<Unit>,
) : SdpObserver {
    override fun onCreateSuccess(sessionDescription: SessionDescription?) = Unit

    override fun onSetSuccess() {
        continuation.resume(Unit)
    }

    override fun onCreateFailure(error: String?) = Unit

    override fun onSetFailure(error: String?) {
        continuation.resumeWithException(Exception(error))
    }
}
