// Stand-in for org.webrtc.DataChannel (libwebrtc): a data channel of the stand-in PeerConnection. It opens
// once the peer connection reaches the remote, and its messages travel on the peer connection's link.
package org.webrtc;

import java.nio.ByteBuffer;

public class DataChannel {
    public static class Init {
        public boolean ordered = true;
    }

    public static class Buffer {
        public final ByteBuffer data;
        public final boolean binary;

        public Buffer(ByteBuffer data, boolean binary) {
            this.data = data;
            this.binary = binary;
        }
    }

    public enum State { CONNECTING, OPEN, CLOSING, CLOSED }

    public interface Observer {
        void onBufferedAmountChange(long previousAmount);

        void onStateChange();

        void onMessage(Buffer buffer);
    }

    private final PeerConnection peerConnection;
    private volatile State state = State.CONNECTING;
    private volatile Observer observer;

    DataChannel(PeerConnection peerConnection) {
        this.peerConnection = peerConnection;
    }

    public void registerObserver(Observer observer) {
        this.observer = observer;
    }

    public void unregisterObserver() {
        observer = null;
    }

    public State state() {
        return state;
    }

    /**
     * Ignores buffer.binary and sends every payload as a text frame, unlike libwebrtc, which keeps
     * binary and text messages apart.
     */
    public boolean send(Buffer buffer) {
        if (state != State.OPEN) return false;
        byte[] bytes = new byte[buffer.data.remaining()];
        buffer.data.get(bytes);
        return peerConnection.transmit(PeerConnection.WIRE_TEXT, bytes);
    }

    public void close() {
        setState(State.CLOSED);
    }

    void setState(State newState) {
        if (state == newState || state == State.CLOSED) return;
        state = newState;
        Observer o = observer;
        if (o != null) o.onStateChange();
    }

    /**
     * Incoming messages always arrive with binary false.
     */
    void receive(byte[] bytes) {
        Observer o = observer;
        if (o != null && state == State.OPEN) o.onMessage(new Buffer(ByteBuffer.wrap(bytes), false));
    }
}
