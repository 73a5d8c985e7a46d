/*
 * Locks on the transport and clears its stored ICE gathering continuation, ignoring the cause.
 */
package com.peltelin.webrtc

import kotlinx.coroutines.CancellableContinuation

private class IceGatheringCancelHandler(
    private val transport: WebRTCTransportAndroid,
    private val continuation: CancellableContinuation<Unit>,
) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        synchronized(transport) {
            // Identity check: a continuation that has since replaced this one is left untouched.
            if (transport.iceGatheringContinuation === continuation) {
                transport.iceGatheringContinuation = null
            }
        }
    }
}
