// Stand-in for org.webrtc.PeerConnection (libwebrtc). It negotiates one Opus audio m-line and the data
// channel by SDP offer and answer, and reports its local candidates: a loopback host candidate and a
// server-reflexive one with a documentation address (203.0.113.7) that nothing is ever sent to. On the
// answer it connects to the remote's TCP host candidate, which must be a loopback address; that link
// carries, in frames of kind and length, the ICE username as a hello, then data-channel text and the audio
// device module's 10 ms PCM frames both ways. Callbacks come on the connection's signalling thread.
package org.webrtc;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

public class PeerConnection {
    /**
     * libwebrtc's SdpSemantics, BundlePolicy, RtcpMuxPolicy, IceTransportsType and
     * ContinualGatheringPolicy have more constants than the single one each keeps here.
     */
    public enum SdpSemantics { UNIFIED_PLAN }

    public enum BundlePolicy { MAXBUNDLE }

    public enum RtcpMuxPolicy { REQUIRE }

    public enum IceTransportsType { ALL }

    public enum ContinualGatheringPolicy { GATHER_CONTINUALLY }

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, DISCONNECTED, FAILED, CLOSED }

    public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }

    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, CLOSED }

    public static class IceServer {
        public final List<String> urls;
        public final String username;
        public final String password;

        private IceServer(List<String> urls, String username, String password) {
            this.urls = urls;
            this.username = username;
            this.password = password;
        }

        public static Builder builder(String uri) {
            return new Builder(Collections.singletonList(uri));
        }

        public static Builder builder(List<String> urls) {
            return new Builder(urls);
        }

        public static class Builder {
            private final List<String> urls;
            private String username = "";
            private String password = "";

            private Builder(List<String> urls) {
                this.urls = urls;
            }

            public Builder setUsername(String username) {
                this.username = username;
                return this;
            }

            public Builder setPassword(String password) {
                this.password = password;
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer(urls, username, password);
            }
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public SdpSemantics sdpSemantics;
        public BundlePolicy bundlePolicy;
        public RtcpMuxPolicy rtcpMuxPolicy;
        public IceTransportsType iceTransportsType;
        /**
         * libwebrtc's RTCConfiguration constructor sets this to 50 and gives the enum fields
         * defaults; here only this field has a default, 200, and the enum fields start null.
         */
        public int audioJitterBufferMaxPackets = 200;
        public boolean audioJitterBufferFastAccelerate;
        public ContinualGatheringPolicy continualGatheringPolicy;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams);

        void onRemoveTrack(RtpReceiver receiver);

        void onConnectionChange(PeerConnectionState newState);
    }

    // Frame kinds on the link, the same in com.peltelin.stubs.WebRtcAgentServer.
    static final int WIRE_HELLO = 0;
    static final int WIRE_TEXT = 1;
    static final int WIRE_AUDIO = 2;

    private static final SecureRandom random = new SecureRandom();

    private final PeerConnectionFactory factory;
    private final RTCConfiguration config;
    private final Observer observer;
    private final ExecutorService signaling = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "PeerConnection-signaling");
        t.setDaemon(true);
        return t;
    });
    private final String iceUfrag = token(8);
    private final String icePwd = token(24);
    private final ArrayDeque<byte[]> playout = new ArrayDeque<>();
    private volatile SessionDescription localDescription;
    private volatile IceGatheringState iceGatheringState = IceGatheringState.NEW;
    private volatile DataChannel dataChannel;
    private volatile MediaStreamTrack audioTrack;
    private volatile Socket socket;
    private volatile DataOutputStream out;
    private volatile boolean closed;

    PeerConnection(PeerConnectionFactory factory, RTCConfiguration config, Observer observer) {
        this.factory = factory;
        this.config = config;
        this.observer = observer;
    }

    /**
     * The constraints are ignored. Each offer gets a new random fingerprint that belongs to no
     * certificate, whereas libwebrtc's is the fingerprint of the connection's DTLS certificate.
     */
    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        post(() -> sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, offerSdp())));
    }

    /**
     * Whatever the description's type, this reports HAVE_LOCAL_OFFER and the same two fixed
     * candidates. libwebrtc checks the SDP and gathers candidates from its network interfaces and
     * ICE servers.
     */
    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        post(() -> {
            localDescription = sdp;
            sdpObserver.onSetSuccess();
            observer.onSignalingChange(SignalingState.HAVE_LOCAL_OFFER);
            iceGatheringState = IceGatheringState.GATHERING;
            observer.onIceGatheringChange(IceGatheringState.GATHERING);
            observer.onIceCandidate(new IceCandidate("0", 0,
                "candidate:1 1 tcp 1518280447 127.0.0.1 9 typ host tcptype active generation 0 ufrag " + iceUfrag));
            // What a STUN server would report as this host's public address (TEST-NET-3, never contacted).
            observer.onIceCandidate(new IceCandidate("0", 0,
                "candidate:2 1 udp 1686052607 203.0.113.7 50000 typ srflx raddr 0.0.0.0 rport 0 generation 0 ufrag " + iceUfrag));
            iceGatheringState = IceGatheringState.COMPLETE;
            observer.onIceGatheringChange(IceGatheringState.COMPLETE);
        });
    }

    /**
     * The description is neither checked nor stored, so getLocalDescription is the only
     * description kept. libwebrtc would reject an invalid one through onSetFailure. Here the TCP
     * connect, up to 5 s per candidate, runs on the signalling thread and holds back later
     * callbacks.
     */
    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sdp) {
        post(() -> {
            sdpObserver.onSetSuccess();
            observer.onSignalingChange(SignalingState.STABLE);
            connect(sdp.description);
        });
    }

    public SessionDescription getLocalDescription() {
        return localDescription;
    }

    /**
     * libwebrtc's addTrack returns an RtpSender and can carry several tracks. Here it returns
     * nothing, ignores the stream ids and keeps only the last track.
     */
    public void addTrack(MediaStreamTrack track, List<String> streamIds) {
        audioTrack = track;
    }

    /**
     * Label and init are ignored. A second call replaces the channel, and the earlier one then
     * gets no more received text.
     */
    public DataChannel createDataChannel(String label, DataChannel.Init init) {
        DataChannel channel = new DataChannel(this);
        dataChannel = channel;
        return channel;
    }

    public IceGatheringState iceGatheringState() {
        return iceGatheringState;
    }

    /**
     * Unlike libwebrtc's fuller report, this reports only one nominated candidate pair with fixed
     * ids, and an empty report before the link is up.
     */
    public void getStats(RTCStatsCollectorCallback callback) {
        post(() -> {
            Map<String, RTCStats> stats = new HashMap<>();
            Socket s = socket;
            if (s != null) {
                stats.put("CP", new RTCStats("candidate-pair", "CP", Map.of("nominated", true, "state", "succeeded",
                    "localCandidateId", "L", "remoteCandidateId", "R")));
                stats.put("L", new RTCStats("local-candidate", "L", Map.of("candidateType", "host",
                    "address", s.getLocalAddress().getHostAddress(), "protocol", "tcp")));
                stats.put("R", new RTCStats("remote-candidate", "R", Map.of("candidateType", "host",
                    "address", s.getInetAddress().getHostAddress(), "protocol", "tcp")));
            }
            callback.onStatsDelivered(new RTCStatsReport(stats));
        });
    }

    /**
     * Unlike every other callback here, the three CLOSED callbacks below run on the caller's
     * thread, not the signalling thread.
     */
    public void close() {
        synchronized (this) {
            if (closed) return;
            closed = true;
        }
        factory.closed(this);
        Socket s = socket;
        if (s != null) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
        DataChannel channel = dataChannel;
        if (channel != null) channel.close();
        observer.onSignalingChange(SignalingState.CLOSED);
        observer.onIceConnectionChange(IceConnectionState.CLOSED);
        observer.onConnectionChange(PeerConnectionState.CLOSED);
        signaling.shutdown();
    }

    // Like the engine's, dispose closes the connection first; the stand-in then has nothing more to free.
    public void dispose() {
        close();
    }

    private String offerSdp() {
        String transport = "c=IN IP4 0.0.0.0\r\na=ice-ufrag:" + iceUfrag + "\r\na=ice-pwd:" + icePwd
            + "\r\na=fingerprint:sha-256 " + fingerprint() + "\r\na=setup:actpass\r\n";
        boolean data = dataChannel != null;
        return "v=0\r\no=- " + (random.nextLong() & Long.MAX_VALUE) + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n"
            + "a=group:BUNDLE 0" + (data ? " 1" : "") + "\r\na=msid-semantic: WMS ARDAMS\r\n"
            + "m=audio 9 UDP/TLS/RTP/SAVPF 111\r\n" + transport + "a=mid:0\r\n"
            + (audioTrack != null ? "a=sendrecv\r\n" : "a=recvonly\r\n")
            + "a=rtcp-mux\r\na=rtpmap:111 opus/48000/2\r\na=fmtp:111 minptime=10;useinbandfec=1\r\n"
            + (data ? "m=application 9 UDP/DTLS/SCTP webrtc-datachannel\r\n" + transport + "a=mid:1\r\na=sctp-port:5000\r\n" : "");
    }

    private void connect(String remoteSdp) {
        observer.onIceConnectionChange(IceConnectionState.CHECKING);
        observer.onConnectionChange(PeerConnectionState.CONNECTING);
        String remoteUfrag = null;
        for (String line : remoteSdp.split("\r?\n")) {
            if (remoteUfrag == null && line.startsWith("a=ice-ufrag:")) remoteUfrag = line.substring(12).trim();
        }
        for (String line : remoteSdp.split("\r?\n")) {
            // a=candidate:<foundation> <component> <transport> <priority> <address> <port> typ <type> ...
            String[] f = line.trim().split(" ");
            if (!line.startsWith("a=candidate:") || f.length < 8 || !f[2].equalsIgnoreCase("tcp")) continue;
            if (!f[4].matches("127(\\.\\d{1,3}){3}|::1")) continue;
            try {
                Socket s = new Socket();
                s.connect(new InetSocketAddress(InetAddress.getByName(f[4]), Integer.parseInt(f[5])), 5000);
                synchronized (this) {
                    if (closed) {
                        s.close();
                        return;
                    }
                    socket = s;
                    out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
                }
                transmit(WIRE_HELLO, (remoteUfrag + ":" + iceUfrag).getBytes(StandardCharsets.UTF_8));
                Thread reader = new Thread(() -> receive(s), "PeerConnection-receive");
                reader.setDaemon(true);
                reader.start();
                observer.onIceConnectionChange(IceConnectionState.CONNECTED);
                observer.onConnectionChange(PeerConnectionState.CONNECTED);
                DataChannel channel = dataChannel;
                if (channel != null) channel.setState(DataChannel.State.OPEN);
                return;
            } catch (IOException | RuntimeException e) {
                // This candidate cannot be reached; the next one is tried.
            }
        }
        observer.onIceConnectionChange(IceConnectionState.FAILED);
        observer.onConnectionChange(PeerConnectionState.FAILED);
    }

    private void receive(Socket s) {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()))) {
            while (true) {
                int kind = in.readUnsignedByte();
                byte[] payload = new byte[in.readInt()];
                in.readFully(payload);
                if (kind == WIRE_TEXT) {
                    DataChannel channel = dataChannel;
                    if (channel != null) channel.receive(payload);
                } else if (kind == WIRE_AUDIO) {
                    synchronized (playout) {
                        // The jitter buffer keeps audioJitterBufferMaxPackets frames, dropping the oldest.
                        while (playout.size() >= Math.max(1, config.audioJitterBufferMaxPackets)) playout.poll();
                        playout.add(payload);
                    }
                }
            }
        } catch (IOException e) {
            // The remote hung up, or close() shut the link.
        }
        post(() -> {
            DataChannel channel = dataChannel;
            if (channel != null) channel.setState(DataChannel.State.CLOSED);
            observer.onIceConnectionChange(IceConnectionState.DISCONNECTED);
            observer.onConnectionChange(PeerConnectionState.DISCONNECTED);
        });
    }

    boolean transmit(int kind, byte[] payload) {
        DataOutputStream o = out;
        if (o == null) return false;
        try {
            synchronized (o) {
                o.writeByte(kind);
                o.writeInt(payload.length);
                o.write(payload);
                o.flush();
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    // A disabled track sends silence; without a local track nothing is sent.
    void sendAudio(byte[] frame) {
        MediaStreamTrack track = audioTrack;
        if (track != null) transmit(WIRE_AUDIO, track.enabled() ? frame : new byte[frame.length]);
    }

    byte[] takePlayout() {
        synchronized (playout) {
            return playout.poll();
        }
    }

    private void post(Runnable task) {
        try {
            signaling.execute(() -> {
                if (!closed) task.run();
            });
        } catch (RejectedExecutionException ignored) {
            // Closed meanwhile.
        }
    }

    private static String token(int length) {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) sb.append(chars.charAt(random.nextInt(chars.length())));
        return sb.toString();
    }

    private static String fingerprint() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 32; i++) sb.append(i == 0 ? "" : ":").append(String.format("%02X", random.nextInt(256)));
        return sb.toString();
    }
}
