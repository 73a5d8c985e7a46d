/*
 * Names the optional features a transport can report in its capabilities set.
 */
package com.peltelin.agent_transport

enum class TransportCapability {
    INTERNAL_CAPTURE,
    EXTERNAL_PCM_INPUT,
    BLE_OPUS_UPLINK,
    PCM_UPLINK,
    SPEAKER_TOGGLE,
    MIC_TOGGLE,
    FFT_DOWNLINK_INPUT,
    FFT_DOWNLINK_OUTPUT,
    METRICS_STREAM,
}
