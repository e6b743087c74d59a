// Stand-in for WebRTC's native engine (org.webrtc): plain Java, only the members this app calls.
package org.webrtc;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

/**
 * One peer connection. Every call's work and every callback run on the engine's one thread
 * ("webrtc-engine"), in the order the calls were made. No media flows: offers and answers are
 * SDP text built from the added tracks and the constraints, the only candidate is a host
 * candidate on 127.0.0.1, and the stats report what the connection holds. close() waits until
 * the CLOSED states have been reported; nothing is reported after it.
 */
public class PeerConnection {

    public enum SignalingState {
        STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED
    }

    public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public enum TcpCandidatePolicy { ENABLED, DISABLED }

    public enum BundlePolicy { BALANCED, MAXBUNDLE, MAXCOMPAT }

    public enum RtcpMuxPolicy { NEGOTIATE, REQUIRE }

    public enum ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }

    public enum KeyType { RSA, ECDSA }

    public enum SdpSemantics { PLAN_B, UNIFIED_PLAN }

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
            return new Builder(uri);
        }

        @Override
        public String toString() {
            return urls + " [" + username + "]";
        }

        public static class Builder {
            private final String uri;
            private String username = "";
            private String password = "";

            private Builder(String uri) {
                this.uri = uri;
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
                List<String> urls = new ArrayList<>();
                urls.add(uri);
                return new IceServer(urls, username, password);
            }
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public TcpCandidatePolicy tcpCandidatePolicy = TcpCandidatePolicy.ENABLED;
        public BundlePolicy bundlePolicy = BundlePolicy.BALANCED;
        public RtcpMuxPolicy rtcpMuxPolicy = RtcpMuxPolicy.REQUIRE;
        public ContinualGatheringPolicy continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE;
        public KeyType keyType = KeyType.ECDSA;
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        default void onStandardizedIceConnectionChange(IceConnectionState newState) {
        }

        default void onConnectionChange(PeerConnectionState newState) {
        }

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        default void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
        }

        default void onTrack(RtpTransceiver transceiver) {
        }
    }

    private static volatile Thread engineThread;
    private static final ExecutorService ENGINE = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "webrtc-engine");
        thread.setDaemon(true);
        engineThread = thread;
        return thread;
    });
    private static final Random RANDOM = new Random();

    private final RTCConfiguration config;
    private final Observer observer;
    private final List<RtpSender> senders = new CopyOnWriteArrayList<>();
    private final int port = 49152 + RANDOM.nextInt(16384);
    private final long sessionId = RANDOM.nextLong() & Long.MAX_VALUE;
    private final String fingerprint;
    private int sdpVersion = 1;
    private String iceUfrag = randomText(4);
    private String icePwd = randomText(24);
    private volatile SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private SignalingState signalingState = SignalingState.STABLE;
    /** Local ufrag of the last gathering, and local/remote ufrags of the last connection. */
    private String gatheredUfrag;
    private String connectedUfrags;
    private volatile boolean closed;

    PeerConnection(RTCConfiguration config, Observer observer) {
        this.config = config;
        this.observer = observer;
        // The fingerprint is 32 random bytes rather than the digest of a certificate, as the real
        // engine's is, so nothing here could verify it in a DTLS handshake.
        StringBuilder print = new StringBuilder();
        for (int i = 0; i < 32; i++) {
            print.append(i == 0 ? "" : ":").append(String.format("%02X", RANDOM.nextInt(256)));
        }
        fingerprint = print.toString();
    }

    public RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
        RtpSender sender = new RtpSender(track, streamIds.isEmpty() ? "-" : streamIds.get(0));
        senders.add(sender);
        return sender;
    }

    public List<RtpSender> getSenders() {
        return new ArrayList<>(senders);
    }

    public SessionDescription getLocalDescription() {
        return localDescription;
    }

    /** With IceRestart=true among the constraints the offer carries a fresh ufrag and pwd. */
    public void createOffer(final SdpObserver sdpObserver, final MediaConstraints constraints) {
        post(() -> {
            boolean restart = isTrue(constraints.mandatory, "IceRestart")
                    || isTrue(constraints.optional, "IceRestart");
            String sdp = buildSdp(true, "0", restart ? randomText(4) : iceUfrag,
                    restart ? randomText(24) : icePwd);
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp));
        });
    }

    /** Fails unless a remote offer is set and not yet answered. */
    public void createAnswer(final SdpObserver sdpObserver, MediaConstraints constraints) {
        post(() -> {
            if (signalingState != SignalingState.HAVE_REMOTE_OFFER) {
                sdpObserver.onCreateFailure("createAnswer needs a remote offer");
                return;
            }
            String mid = value(remoteDescription.description, "a=mid:", "0");
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER,
                    buildSdp(false, mid, iceUfrag, icePwd)));
        });
    }

    /**
     * After onSetSuccess, a description with new ICE credentials is gathered: GATHERING, the host
     * candidate, then COMPLETE (GATHER_ONCE only); from then on the local description carries the
     * candidate line.
     */
    public void setLocalDescription(final SdpObserver sdpObserver, final SessionDescription sdp) {
        post(() -> {
            if (!apply(sdpObserver, sdp, true)) {
                return;
            }
            iceUfrag = value(sdp.description, "a=ice-ufrag:", iceUfrag);
            icePwd = value(sdp.description, "a=ice-pwd:", icePwd);
            // This one loopback host candidate is the only candidate ever produced, and the
            // configured ICE servers are never read; the real engine gathers candidates from the
            // device's network interfaces and from any STUN or TURN servers it is given.
            String candidate = "candidate:1 1 udp 2122260223 127.0.0.1 " + port + " typ host";
            SessionDescription gathered = new SessionDescription(sdp.type,
                    sdp.description + "a=" + candidate + "\r\n");
            if (iceUfrag.equals(gatheredUfrag)) {
                localDescription = gathered;
            } else {
                gatheredUfrag = iceUfrag;
                observer.onIceGatheringChange(IceGatheringState.GATHERING);
                localDescription = gathered;
                observer.onIceCandidate(new IceCandidate(value(sdp.description, "a=mid:", "0"), 0, candidate));
                if (config.continualGatheringPolicy == ContinualGatheringPolicy.GATHER_ONCE) {
                    observer.onIceGatheringChange(IceGatheringState.COMPLETE);
                }
            }
            connectIfNegotiated();
        });
    }

    /** A description that is malformed or has no m=audio line is refused with onSetFailure. */
    public void setRemoteDescription(final SdpObserver sdpObserver, final SessionDescription sdp) {
        post(() -> {
            if (apply(sdpObserver, sdp, false)) {
                connectIfNegotiated();
            }
        });
    }

    /**
     * The report holds one "transport" entry and one "inbound-rtp" entry for each m=audio line of
     * the remote description. Nothing flows here, so every count is 0.
     */
    public void getStats(final RTCStatsCollectorCallback callback) {
        post(() -> {
            // Every byte, packet, loss and jitter figure below is a fixed zero, because this stub
            // moves no media; the real engine reports the measured traffic.
            long now = System.currentTimeMillis() * 1000;
            Map<String, RTCStats> report = new LinkedHashMap<>();
            Map<String, Object> transport = new LinkedHashMap<>();
            transport.put("bytesSent", BigInteger.ZERO);
            transport.put("bytesReceived", BigInteger.ZERO);
            transport.put("dtlsState", connectedUfrags != null ? "connected" : "new");
            if (connectedUfrags != null) {
                transport.put("selectedCandidatePairId", "RTCIceCandidatePair_host_" + port);
            }
            report.put("RTCTransport_0_1", new RTCStats(now, "transport", "RTCTransport_0_1", transport));
            int index = 0;
            for (String line : remoteDescription == null ? new String[0] : lines(remoteDescription.description)) {
                if (line.startsWith("m=audio ")) {
                    Map<String, Object> inbound = new LinkedHashMap<>();
                    inbound.put("kind", "audio");
                    inbound.put("transportId", "RTCTransport_0_1");
                    inbound.put("packetsReceived", 0L);
                    inbound.put("packetsLost", 0);
                    inbound.put("jitter", 0.0);
                    String id = "RTCInboundRTPAudioStream_" + index++;
                    report.put(id, new RTCStats(now, "inbound-rtp", id, inbound));
                }
            }
            callback.onStatsDelivered(new RTCStatsReport(now, report));
        });
    }

    /** Reports signaling, ICE and connection state CLOSED before it returns. */
    public void close() {
        FutureTask<Void> task = new FutureTask<>(() -> {
            if (closed) {
                return;
            }
            closed = true;
            signalingState = SignalingState.CLOSED;
            observer.onSignalingChange(SignalingState.CLOSED);
            observer.onIceConnectionChange(IceConnectionState.CLOSED);
            observer.onStandardizedIceConnectionChange(IceConnectionState.CLOSED);
            observer.onConnectionChange(PeerConnectionState.CLOSED);
        }, null);
        if (Thread.currentThread() == engineThread) {
            task.run();
            return;
        }
        ENGINE.execute(task);
        try {
            task.get();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public void dispose() {
        close();
    }

    private void post(final Runnable work) {
        ENGINE.execute(() -> {
            // Once close has run, queued and later work is dropped without a word, so an
            // SdpObserver or stats callback posted then is never called; the real engine answers
            // such calls on a closed connection with a failure callback instead.
            if (!closed) {
                work.run();
            }
        });
    }

    /** Checks and stores a description, moves the signaling state, reports onSetSuccess. */
    private boolean apply(SdpObserver sdpObserver, SessionDescription sdp, boolean local) {
        String error = check(sdp);
        SignalingState next = null;
        if (error == null) {
            if (sdp.type == SessionDescription.Type.OFFER) {
                next = local ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.HAVE_REMOTE_OFFER;
            } else if (signalingState == (local ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.HAVE_LOCAL_OFFER)) {
                next = SignalingState.STABLE;
            } else {
                error = "an " + sdp.type.canonicalForm() + " needs the other side's offer first";
            }
        }
        if (error != null) {
            sdpObserver.onSetFailure(error);
            return false;
        }
        if (local) {
            localDescription = sdp;
        } else {
            remoteDescription = sdp;
        }
        if (signalingState != next) {
            signalingState = next;
            observer.onSignalingChange(next);
        }
        sdpObserver.onSetSuccess();
        return true;
    }

    /** Once an offer is answered with ICE credentials not yet connected, the connection comes up. */
    private void connectIfNegotiated() {
        if (signalingState != SignalingState.STABLE) {
            return;
        }
        String ufrags = iceUfrag + "/" + value(remoteDescription.description, "a=ice-ufrag:", "");
        if (ufrags.equals(connectedUfrags)) {
            return;
        }
        connectedUfrags = ufrags;
        // The states jump straight from CHECKING to CONNECTED with no connectivity checks, as soon
        // as both descriptions are set; the real engine reports CONNECTED only after checks
        // against the remote candidates succeed.
        observer.onIceConnectionChange(IceConnectionState.CHECKING);
        observer.onStandardizedIceConnectionChange(IceConnectionState.CHECKING);
        observer.onConnectionChange(PeerConnectionState.CONNECTING);
        observer.onIceConnectionChange(IceConnectionState.CONNECTED);
        observer.onStandardizedIceConnectionChange(IceConnectionState.CONNECTED);
        observer.onConnectionChange(PeerConnectionState.CONNECTED);
    }

    /** One audio m-section: sendrecv with an added audio track, else recvonly. */
    private String buildSdp(boolean offer, String mid, String ufrag, String pwd) {
        RtpSender audio = null;
        for (RtpSender sender : senders) {
            if (audio == null && sender.track() instanceof AudioTrack) {
                audio = sender;
            }
        }
        StringBuilder sdp = new StringBuilder()
                .append("v=0\r\n")
                .append("o=- ").append(sessionId).append(' ').append(sdpVersion++).append(" IN IP4 127.0.0.1\r\n")
                .append("s=-\r\n")
                .append("t=0 0\r\n")
                .append("a=group:BUNDLE ").append(mid).append("\r\n")
                .append("m=audio 9 UDP/TLS/RTP/SAVPF 111 126\r\n")
                .append("c=IN IP4 0.0.0.0\r\n")
                .append("a=ice-ufrag:").append(ufrag).append("\r\n")
                .append("a=ice-pwd:").append(pwd).append("\r\n")
                .append("a=fingerprint:sha-256 ").append(fingerprint).append("\r\n")
                .append("a=setup:").append(offer ? "actpass" : "active").append("\r\n")
                .append("a=mid:").append(mid).append("\r\n")
                .append(audio != null ? "a=sendrecv\r\n" : "a=recvonly\r\n");
        if (audio != null) {
            sdp.append("a=msid:").append(audio.streamId).append(' ').append(audio.track().id).append("\r\n");
        }
        return sdp.append("a=rtcp-mux\r\n")
                .append("a=rtpmap:111 opus/48000/2\r\n")
                .append("a=rtpmap:126 telephone-event/8000\r\n")
                .toString();
    }

    /** Null when the text is SDP (v=0 first, every line "x=...") with an m=audio line. */
    private static String check(SessionDescription sdp) {
        // The stub refuses any description without an m=audio line, while the real engine also
        // accepts, for example, video-only or data-only descriptions.
        if (sdp == null || sdp.description == null || !sdp.description.startsWith("v=0")) {
            return "not a session description";
        }
        boolean audio = false;
        for (String line : lines(sdp.description)) {
            if (!line.isEmpty() && (line.length() < 2 || line.charAt(1) != '=')) {
                return "malformed line: " + line;
            }
            audio |= line.startsWith("m=audio ");
        }
        return audio ? null : "no m=audio line";
    }

    private static String[] lines(String sdp) {
        return sdp.split("\r?\n");
    }

    /** The rest of the first line that starts with prefix, else fallback. */
    private static String value(String sdp, String prefix, String fallback) {
        for (String line : lines(sdp)) {
            if (line.startsWith(prefix)) {
                return line.substring(prefix.length());
            }
        }
        return fallback;
    }

    private static boolean isTrue(List<MediaConstraints.KeyValuePair> pairs, String key) {
        for (MediaConstraints.KeyValuePair pair : pairs) {
            if (pair.getKey().equals(key) && "true".equals(pair.getValue())) {
                return true;
            }
        }
        return false;
    }

    private static String randomText(int length) {
        String chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789+/";
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < length; i++) {
            text.append(chars.charAt(RANDOM.nextInt(chars.length())));
        }
        return text.toString();
    }
}
