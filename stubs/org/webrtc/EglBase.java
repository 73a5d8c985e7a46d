// Stand-in for org.webrtc.EglBase (libwebrtc): the EGL context the engine wants for video. The stand-in
// engine carries audio and data only, so its context has no surface to hold.
package org.webrtc;

public interface EglBase {
    int[] CONFIG_PLAIN = {};

    interface Context {}

    static EglBase create(Context sharedContext, int[] configAttributes) {
        return new EglBase() {
            private boolean released;

            @Override
            public void createDummyPbufferSurface() {}

            @Override
            public void makeCurrent() {
                // Nothing is made current; only use after release throws.
                if (released) throw new IllegalStateException("EglBase released");
            }

            @Override
            public void release() {
                released = true;
            }
        };
    }

    void createDummyPbufferSurface();

    void makeCurrent();

    void release();
}
