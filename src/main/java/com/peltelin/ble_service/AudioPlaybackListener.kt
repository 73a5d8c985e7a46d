/*
 * Passes each playback change on to BleService as a single flag that says whether music is
 * playing.
 */
package com.peltelin.ble_service

import android.media.AudioManager
import android.media.AudioPlaybackConfiguration

class AudioPlaybackListener(private val manager: AudioManager) : AudioManager.AudioPlaybackCallback() {
    override fun onPlaybackConfigChanged(configs: MutableList<AudioPlaybackConfiguration?>?) {
        // The config list is not read; the flag comes from AudioManager.isMusicActive at the time
        // of the callback.
        val isPlaying = manager.isMusicActive
        BleService.handleMusicPlayingChanged(isPlaying)
    }
}
