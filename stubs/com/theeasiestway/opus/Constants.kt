// Stand-in for the constants of the android-opus-codec library (an Android-only native AAR that no
// registry serves): each carries its Int value, as the codec calls below read it.
package com.theeasiestway.opus

object Constants {
    class SampleRate private constructor(val v: Int) {
        companion object {
            fun _8000() = SampleRate(8000)
            fun _12000() = SampleRate(12000)
            fun _16000() = SampleRate(16000)
            fun _24000() = SampleRate(24000)
            fun _48000() = SampleRate(48000)
        }
    }

    class Channels private constructor(val v: Int) {
        companion object {
            fun mono() = Channels(1)
            fun stereo() = Channels(2)
        }
    }

    class Application private constructor(val v: Int) {
        companion object {
            fun voip() = Application(2048)
        }
    }

    class Bitrate private constructor(val v: Int) {
        companion object {
            fun instance(value: Int) = Bitrate(value.coerceIn(500, 512_000))
        }
    }

    class Complexity private constructor(val v: Int) {
        companion object {
            fun instance(value: Int) = Complexity(value.coerceIn(0, 10))
        }
    }

    /** Samples per channel in one frame. */
    class FrameSize private constructor(val v: Int) {
        companion object {
            fun fromValue(value: Int) = FrameSize(value)
            fun _custom(value: Int) = FrameSize(value)
        }
    }
}
