/*
 * Replacement for the Janus gateway with its SIP side, for tests and local runs only: a
 * Java-WebSocket server on 127.0.0.1 (subprotocol janus-protocol) that speaks the Janus JSON API
 * with this code's SIP dialect (configuration; apisecret and enterprise_id on the call), registers
 * extensions against stubs/platform.json and answers calls with an SDP answer made from the offer.
 * No SIP or media flows here. It is not the real gateway.
 */
package replacement;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.WebSocketImpl;
import org.java_websocket.drafts.Draft;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.extensions.IExtension;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.protocols.IProtocol;
import org.java_websocket.protocols.Protocol;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Janus gateway on 127.0.0.1 with the SIP plugin. Everything it receives is kept
 * ({@link #received()}, {@link #awaitReceived}); the far end hangs up when told
 * ({@link #hangupFarEnd()}).
 */
public class GatewayServer {
    private static final String PLUGIN = "janus.plugin.sip";

    private final JSONObject data;
    private final long sessionTimeoutMillis;
    private final Random random = new SecureRandom();
    private final String fingerprint;
    private WebSocketServer server;
    private int port;
    private ScheduledExecutorService timer;

    private final Map<Long, Session> sessions = new HashMap<>();
    private final List<JSONObject> received = new ArrayList<>();
    private boolean autoAnswer = true;

    private static class Session {
        final long id;
        WebSocket conn;
        long lastRequest = System.currentTimeMillis();
        final Map<Long, Handle> handles = new HashMap<>();

        Session(long id, WebSocket conn) {
            this.id = id;
            this.conn = conn;
        }
    }

    private static class Handle {
        final long id;
        /** The agent whose extension registered on this handle, or null. */
        JSONObject agent;
        /** The call request in progress (sent, not yet ended), or null. */
        JSONObject call;
        boolean accepted;

        Handle(long id) {
            this.id = id;
        }
    }

    public GatewayServer() throws IOException, JSONException {
        data = PlatformServer.readData();
        sessionTimeoutMillis = data.getJSONObject("gateway").getLong("sessionTimeoutSeconds") * 1000;
        StringBuilder fp = new StringBuilder();
        for (int i = 0; i < 32; i++) {
            fp.append(i == 0 ? "" : ":").append(String.format("%02X", random.nextInt(256)));
        }
        fingerprint = fp.toString();
    }

    /** Starts listening; after a stop() on the same port as before, keeping the sessions (to be claimed). */
    public void start() throws JSONException, InterruptedException {
        JSONObject listen = data.getJSONObject("gateway");
        if (port == 0) {
            port = listen.getInt("port");
        }
        final CountDownLatch started = new CountDownLatch(1);
        final Exception[] failed = new Exception[1];
        Draft draft = new Draft_6455(Collections.<IExtension>emptyList(),
                Collections.<IProtocol>singletonList(new Protocol("janus-protocol")));
        server = new WebSocketServer(new InetSocketAddress(listen.getString("host"), port),
                Collections.singletonList(draft)) {
            @Override
            public void onOpen(WebSocket conn, ClientHandshake handshake) {
            }

            @Override
            public void onClose(WebSocket conn, int code, String reason, boolean remote) {
                // Sessions stay until destroyed or timed out; a new connection may claim them.
            }

            @Override
            public void onMessage(WebSocket conn, String message) {
                GatewayServer.this.onMessage(conn, message);
            }

            @Override
            public void onError(WebSocket conn, Exception ex) {
                if (conn == null) {
                    failed[0] = ex;
                    started.countDown();
                }
            }

            @Override
            public void onStart() {
                started.countDown();
            }
        };
        server.setReuseAddr(true);
        server.start();
        if (!started.await(10, TimeUnit.SECONDS) || failed[0] != null) {
            throw new IllegalStateException("gateway did not start", failed[0]);
        }
        port = server.getPort();
        timer = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "gateway-session-timeout");
            t.setDaemon(true);
            return t;
        });
        timer.scheduleAtFixedRate(() -> expireSessions(false), 1, 1, TimeUnit.SECONDS);
        // Java-WebSocket's selector can drop the write interest that another thread sets while it
        // finishes a write, leaving an answer queued: wake it for whatever is left.
        timer.scheduleAtFixedRate(() -> {
            for (WebSocket conn : server.getConnections()) {
                if (!((WebSocketImpl) conn).outQueue.isEmpty()) {
                    server.onWriteDemand(conn);
                }
            }
        }, 200, 200, TimeUnit.MILLISECONDS);
    }

    public void stop() throws InterruptedException {
        if (timer != null) {
            timer.shutdownNow();
        }
        if (server != null) {
            server.stop(1000);
        }
    }

    /** "ws://127.0.0.1:<port>", what the platform answers as webrtcSips[0].url. */
    public String url() {
        return "ws://" + server.getAddress().getHostString() + ":" + port;
    }

    // ---- for whoever started the server ----

    /** Every message received, in order. */
    public synchronized List<JSONObject> received() {
        return new ArrayList<>(received);
    }

    /** The messages of a kind: the body's request for "message" (register, call, dtmf_info...), else the janus type. */
    public synchronized List<JSONObject> received(String kind) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject msg : received) {
            if (kind.equals(kind(msg))) {
                list.add(msg);
            }
        }
        return list;
    }

    /** Waits for the n-th (from 1) message of a kind; null when it does not come in time. */
    public synchronized JSONObject awaitReceived(String kind, int n, long timeoutMillis) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMillis;
        List<JSONObject> list;
        while ((list = received(kind)).size() < n) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return null;
            }
            wait(left);
        }
        return list.get(n - 1);
    }

    public JSONObject awaitReceived(String kind, long timeoutMillis) throws InterruptedException {
        return awaitReceived(kind, 1, timeoutMillis);
    }

    /** Forgets what was received so far. */
    public synchronized void clearReceived() {
        received.clear();
    }

    /** With false, calls stay at "calling" until {@link #answerCalls()}. True at start. */
    public synchronized void setAutoAnswer(boolean autoAnswer) {
        this.autoAnswer = autoAnswer;
    }

    /** The far end answers every call still at "calling"; returns how many. */
    public synchronized int answerCalls() throws JSONException {
        int count = 0;
        for (Session s : sessions.values()) {
            for (Handle h : s.handles.values()) {
                if (h.call != null && !h.accepted) {
                    accept(s, h);
                    count++;
                }
            }
        }
        return count;
    }

    /** The far end hangs up every call: event hangup (code 200) on its handle; returns how many. */
    public synchronized int hangupFarEnd() throws JSONException {
        int count = 0;
        for (Session s : sessions.values()) {
            for (Handle h : s.handles.values()) {
                if (h.call != null) {
                    h.call = null;
                    h.accepted = false;
                    event(s, h, null, result("hangup").put("code", 200).put("reason", "BYE"), null);
                    count++;
                }
            }
        }
        return count;
    }

    /** Sends a text as it is (e.g. one that is not JSON) on every open connection. */
    public synchronized void sendToAll(String text) {
        server.broadcast(text);
    }

    /** The network drops: every connection ends with no close frame; the sessions stay, to be claimed. */
    public synchronized void dropConnections() throws IOException {
        for (WebSocket conn : server.getConnections()) {
            SocketChannel channel = (SocketChannel) ((WebSocketImpl) conn).getChannel();
            if (!channel.isOpen()) {
                continue; // dropped before
            }
            channel.socket().setSoLinger(true, 0);
            // The close of a channel the server's selector holds waits for that selector; this
            // ends the connection for the client now.
            channel.shutdownOutput();
            channel.close();
        }
    }

    // ---- Janus ----

    private synchronized void onMessage(WebSocket conn, String text) {
        try {
            JSONObject msg;
            try {
                msg = new JSONObject(text);
            } catch (JSONException e) {
                conn.send(error(null, null, 454, "Invalid JSON").toString());
                return;
            }
            received.add(msg);
            notifyAll();
            handle(conn, msg);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private void handle(WebSocket conn, JSONObject msg) throws JSONException {
        String janus = msg.optString("janus");
        String tx = msg.optString("transaction", null);
        if (janus.equals("create")) {
            Session s = new Session(newId(), conn);
            sessions.put(s.id, s);
            conn.send(reply("success", null, tx).put("data", new JSONObject().put("id", s.id)).toString());
            return;
        }
        Session s = sessions.get(msg.optLong("session_id"));
        if (s == null) {
            conn.send(error(msg.opt("session_id"), tx, 458, "No such session").toString());
            return;
        }
        s.lastRequest = System.currentTimeMillis();
        switch (janus) {
            case "keepalive":
                conn.send(reply("ack", s, tx).toString());
                return;
            case "claim":
                s.conn = conn;
                conn.send(reply("success", s, tx).toString());
                return;
            case "destroy":
                sessions.remove(s.id);
                conn.send(reply("success", s, tx).toString());
                return;
            case "attach":
                if (!PLUGIN.equals(msg.optString("plugin"))) {
                    conn.send(error(s.id, tx, 460, "No such plugin").toString());
                    return;
                }
                Handle h = new Handle(newId());
                s.handles.put(h.id, h);
                conn.send(reply("success", s, tx).put("data", new JSONObject().put("id", h.id)).toString());
                return;
        }
        Handle h = s.handles.get(msg.optLong("handle_id"));
        if (h == null) {
            conn.send(error(s.id, tx, 459, "No such handle").toString());
            return;
        }
        switch (janus) {
            case "detach":
                s.handles.remove(h.id);
                conn.send(reply("success", s, tx).toString());
                return;
            // Janus closes the handle's PeerConnection on a hangup request; here the only effect
            // is resetting the call fields, and the only reply is success.
            case "hangup":
                h.call = null;
                h.accepted = false;
                conn.send(reply("success", s, tx).toString());
                return;
            // Candidates are acked and discarded; Janus passes trickled candidates to the handle's
            // ICE agent, while no ICE or media runs here.
            case "trickle":
                conn.send(reply("ack", s, tx).toString());
                return;
            case "message":
                message(conn, s, h, msg, tx);
                return;
            default:
                conn.send(error(s.id, tx, 453, "Unknown request '" + janus + "'").toString());
        }
    }

    /** A SIP plugin request: ack, then its events on s.conn. */
    private void message(WebSocket conn, Session s, Handle h, JSONObject msg, String tx) throws JSONException {
        JSONObject body = msg.optJSONObject("body");
        if (body == null) {
            conn.send(error(s.id, tx, 456, "Missing mandatory element (body)").toString());
            return;
        }
        String request = body.optString("request");
        JSONObject jsep = msg.optJSONObject("jsep");
        if (request.equals("call") && h.agent != null) {
            // apisecret is the registered extension's enterprise secretKey; enterprise_id the first
            // 7 characters of that enterprise's id (as the SDK cuts it from enterpriseId + exten).
            JSONObject enterprise = enterprise(h.agent.getString("enterpriseId"));
            String id = enterprise.getString("id");
            if (!enterprise.getString("secretKey").equals(msg.optString("apisecret"))
                    || !id.substring(0, Math.min(7, id.length())).equals(msg.optString("enterprise_id"))) {
                conn.send(error(s.id, tx, 403, "Unauthorized request (wrong or missing secret/token)").toString());
                return;
            }
        }
        conn.send(reply("ack", s, tx).toString());
        switch (request) {
            case "configuration": {
                JSONObject r = result("configuration");
                copy(data.getJSONObject("turn"), r);
                copy(data.getJSONObject("sip"), r);
                event(s, h, tx, r, null);
                break;
            }
            // Registration here is only a lookup in the data file; the Janus SIP plugin instead
            // sends a SIP REGISTER to its SIP server and reports registered or registration_failed
            // from that server's reply.
            case "register":
                register(s, h, body, tx);
                break;
            case "call":
                if (h.agent == null) {
                    pluginError(s, h, tx, 445, "Wrong state (not registered)");
                } else if (h.call != null) {
                    pluginError(s, h, tx, 445, "Wrong state (already in a call)");
                } else if (jsep == null || !"offer".equals(jsep.optString("type"))) {
                    pluginError(s, h, tx, 446, "Missing SDP offer");
                } else {
                    h.call = msg;
                    event(s, h, tx, result("calling"), null);
                    // With autoAnswer on, the stub accepts at once; the Janus SIP plugin sends an
                    // INVITE and reports accepted only when the callee answers.
                    if (autoAnswer) {
                        accept(s, h);
                    }
                }
                break;
            case "update":
                if (h.call == null || !h.accepted) {
                    pluginError(s, h, tx, 445, "Wrong state (not in a call)");
                } else if (jsep == null || !"offer".equals(jsep.optString("type"))) {
                    pluginError(s, h, tx, 446, "Missing SDP offer");
                } else {
                    event(s, h, tx, result("updated"), answer(jsep.getString("sdp")));
                }
                break;
            // dtmf_info is acked and then dropped; the Janus SIP plugin sends the digit to the far
            // end as a SIP INFO.
            case "dtmf_info":
                break;
            default:
                pluginError(s, h, tx, 442, "Unknown request '" + request + "'");
        }
    }

    /** authuser must be an agent's enterpriseId + exten, secret its extenPassword. */
    private void register(Session s, Handle h, JSONObject body, String tx) throws JSONException {
        event(s, h, tx, result("registering"), null);
        JSONArray agents = data.getJSONArray("agents");
        for (int i = 0; i < agents.length(); i++) {
            JSONObject agent = agents.getJSONObject(i);
            if (!agent.getString("exten").isEmpty()
                    && (agent.getString("enterpriseId") + agent.getString("exten")).equals(body.optString("authuser"))
                    && agent.getString("extenPassword").equals(body.optString("secret"))) {
                h.agent = agent;
                event(s, h, tx, result("registered").put("username", body.optString("username"))
                        .put("register_sent", true), null);
                return;
            }
        }
        h.agent = null;
        event(s, h, tx, result("registration_failed").put("code", 403).put("reason", "Forbidden"), null);
    }

    private void accept(Session s, Handle h) throws JSONException {
        h.accepted = true;
        JSONObject call = h.call;
        event(s, h, call.optString("transaction", null),
                result("accepted").put("username", call.getJSONObject("body").optString("uri")),
                answer(call.getJSONObject("jsep").getString("sdp")));
    }

    /** Ends the sessions with no request for sessionTimeoutSeconds ("timeout"); with true, every session now. */
    public synchronized void expireSessions(boolean all) {
        long now = System.currentTimeMillis();
        for (Iterator<Session> it = sessions.values().iterator(); it.hasNext(); ) {
            Session s = it.next();
            if (all || now - s.lastRequest >= sessionTimeoutMillis) {
                it.remove();
                try {
                    send(s, new JSONObject().put("janus", "timeout").put("session_id", s.id));
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    // ---- SDP ----

    /**
     * An answer made from the offer: the same m-lines with their mid, codecs and rtcp-mux, the
     * direction turned round, own ice-ufrag/pwd and fingerprint, and one host candidate on
     * 127.0.0.1 (the gateway's port; nothing listens there for media).
     */
    private JSONObject answer(String offer) throws JSONException {
        String ufrag = randomText(8);
        String pwd = randomText(24);
        StringBuilder sdp = new StringBuilder("v=0\r\no=- " + newId() + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        boolean inMedia = false;
        for (String line : offer.split("\r?\n")) {
            if (line.startsWith("m=")) {
                if (inMedia) {
                    sdp.append(candidate());
                }
                inMedia = true;
                sdp.append(line).append("\r\n")
                        .append("c=IN IP4 127.0.0.1\r\n")
                        .append("a=ice-ufrag:").append(ufrag).append("\r\n")
                        .append("a=ice-pwd:").append(pwd).append("\r\n")
                        .append("a=fingerprint:sha-256 ").append(fingerprint).append("\r\n");
            } else if (!inMedia) {
                if (line.startsWith("a=group:")) {
                    sdp.append(line).append("\r\n");
                }
            } else if (line.startsWith("a=mid:") || line.startsWith("a=rtpmap:") || line.startsWith("a=fmtp:")
                    || line.startsWith("a=rtcp-fb:") || line.equals("a=rtcp-mux")) {
                sdp.append(line).append("\r\n");
            } else if (line.startsWith("a=setup:")) {
                sdp.append(line.equals("a=setup:active") ? "a=setup:passive" : "a=setup:active").append("\r\n");
            } else if (line.equals("a=sendonly")) {
                sdp.append("a=recvonly\r\n");
            } else if (line.equals("a=recvonly")) {
                sdp.append("a=sendonly\r\n");
            } else if (line.equals("a=sendrecv") || line.equals("a=inactive")) {
                sdp.append(line).append("\r\n");
            }
        }
        if (inMedia) {
            sdp.append(candidate());
        }
        return new JSONObject().put("type", "answer").put("sdp", sdp.toString());
    }

    private String candidate() {
        return "a=candidate:1 1 udp 2130706431 127.0.0.1 " + port + " typ host\r\n"
                + "a=end-of-candidates\r\n";
    }

    // ---- messages ----

    private void event(Session s, Handle h, String tx, JSONObject result, JSONObject jsep) throws JSONException {
        pluginEvent(s, h, tx, new JSONObject().put("sip", "event").put("result", result), jsep);
    }

    private void pluginError(Session s, Handle h, String tx, int code, String reason) throws JSONException {
        pluginEvent(s, h, tx, new JSONObject().put("sip", "event").put("error_code", code).put("error", reason), null);
    }

    private void pluginEvent(Session s, Handle h, String tx, JSONObject pluginData, JSONObject jsep)
            throws JSONException {
        JSONObject event = new JSONObject().put("janus", "event").put("session_id", s.id).put("sender", h.id)
                .put("transaction", tx)
                .put("plugindata", new JSONObject().put("plugin", PLUGIN).put("data", pluginData));
        if (jsep != null) {
            event.put("jsep", jsep);
        }
        send(s, event);
    }

    private static void send(Session s, JSONObject msg) {
        if (s.conn.isOpen()) {
            s.conn.send(msg.toString());
        }
    }

    private static JSONObject reply(String janus, Session s, String tx) throws JSONException {
        JSONObject reply = new JSONObject().put("janus", janus).put("transaction", tx);
        if (s != null) {
            reply.put("session_id", s.id);
        }
        return reply;
    }

    private static JSONObject error(Object sessionId, String tx, int code, String reason) throws JSONException {
        return new JSONObject().put("janus", "error").put("session_id", sessionId).put("transaction", tx)
                .put("error", new JSONObject().put("code", code).put("reason", reason));
    }

    private static JSONObject result(String event) throws JSONException {
        return new JSONObject().put("event", event);
    }

    private static void copy(JSONObject from, JSONObject to) throws JSONException {
        for (Iterator<String> keys = from.keys(); keys.hasNext(); ) {
            String key = keys.next();
            to.put(key, from.get(key));
        }
    }

    private static String kind(JSONObject msg) {
        JSONObject body = msg.optJSONObject("body");
        return "message".equals(msg.optString("janus")) && body != null ? body.optString("request")
                : msg.optString("janus");
    }

    private JSONObject enterprise(String id) throws JSONException {
        JSONArray enterprises = data.getJSONArray("enterprises");
        for (int i = 0; i < enterprises.length(); i++) {
            if (enterprises.getJSONObject(i).getString("id").equals(id)) {
                return enterprises.getJSONObject(i);
            }
        }
        throw new JSONException("no enterprise " + id);
    }

    /** A positive id below 2^53, as Janus makes them. */
    private long newId() {
        return 1 + (random.nextLong() >>> 11) % ((1L << 53) - 1);
    }

    private String randomText(int length) {
        String chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append(chars.charAt(random.nextInt(chars.length())));
        }
        return sb.toString();
    }
}
