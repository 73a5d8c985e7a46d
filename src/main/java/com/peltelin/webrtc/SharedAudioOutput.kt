package com.peltelin.webrtc

/**
 * Process-wide [SpeakerPcmPlayer] instance.
 */
object SharedAudioOutput {
    /**
     * One player shared by every caller, so all playout goes through its single lock and single
     * AudioTrack.
     */
    val speaker: SpeakerPcmPlayer = SpeakerPcmPlayer()
}
