/*
 * Suspends until createOffer yields an offer description, then returns it unchanged.
 */
package com.peltelin.webrtc

import org.webrtc.SessionDescription

private suspend fun WebRTCTransportAndroid.awaitOffer(): SessionDescription {
    return createOffer()
}
