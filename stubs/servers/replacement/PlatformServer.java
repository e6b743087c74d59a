/*
 * Replacement for the call platform's HTTP API, for tests and local runs only: a stand-in on
 * 127.0.0.1 that serves every path WatchHttpApi calls, checks each sign as WatchHttpApi computes it
 * and answers from stubs/platform.json and its own state. It is not the real platform.
 */
package replacement;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The call platform's HTTP API on 127.0.0.1. Answers {"result":"0","description":"ok","data":{...}}
 * or {"result":"1","description":"why"}. Its state (tokens, logins, codes, passwords, X numbers,
 * preview calls, posted logs) is readable by whoever started it.
 */
public class PlatformServer {
    /** The data file both replacements read, relative to the project root. */
    public static final String DATA_FILE = "stubs/platform.json";
    private static final String PREFIX = "/interface/v10";

    private final JSONObject data;
    private final String gatewayUrl;
    private final Random random = new SecureRandom();
    private HttpServer server;

    /** enterpriseId/cno -> md5 of the agent's current password. */
    private final Map<String, String> passwordMd5 = new HashMap<>();
    /** enterpriseId/cno -> agent tokens issued. */
    private final Map<String, List<String>> agentTokens = new HashMap<>();
    /** enterpriseId/cno -> bindTel of an agent logged in. */
    private final Map<String, String> loggedIn = new HashMap<>();
    /** tel -> verification code sent and not yet confirmed. */
    private final Map<String, String> codes = new HashMap<>();
    /** enterpriseId/cno/tel confirmed with a code. */
    private final Set<String> verified = new HashSet<>();
    private final List<JSONObject> xBindings = new ArrayList<>();
    private final List<JSONObject> previewCalls = new ArrayList<>();
    private final List<JSONObject> operationLogs = new ArrayList<>();
    private final List<JSONObject> mediaLogs = new ArrayList<>();
    private final List<JSONObject> tphoneReports = new ArrayList<>();

    /** A refusal: answered as result "1" with this description. */
    private static class Refused extends Exception {
        Refused(String description) {
            super(description);
        }
    }

    /**
     * @param gatewayUrl what authenticate and agent/login answer as webrtcSips[0].url
     */
    public PlatformServer(String gatewayUrl) throws IOException, JSONException {
        this.data = readData();
        this.gatewayUrl = gatewayUrl;
        JSONArray agents = data.getJSONArray("agents");
        for (int i = 0; i < agents.length(); i++) {
            JSONObject agent = agents.getJSONObject(i);
            passwordMd5.put(key(agent), md5(agent.getString("password")));
        }
    }

    static JSONObject readData() throws IOException, JSONException {
        return new JSONObject(new String(Files.readAllBytes(Paths.get(DATA_FILE)), StandardCharsets.UTF_8));
    }

    public void start() throws IOException, JSONException {
        JSONObject listen = data.getJSONObject("platform");
        server = HttpServer.create(new InetSocketAddress(listen.getString("host"), listen.getInt("port")), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** "http://127.0.0.1:<port>", the strPlatformUrl for TiPhone. */
    public String url() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    // ---- state, readable by whoever started the server ----

    /** The code last sent to this phone and not yet confirmed, or null. */
    public synchronized String verificationCode(String tel) {
        return codes.get(tel);
    }

    public synchronized boolean isLoggedIn(String enterpriseId, String cno) {
        return loggedIn.containsKey(enterpriseId + "/" + cno);
    }

    public synchronized List<String> agentTokens(String enterpriseId, String cno) {
        List<String> tokens = agentTokens.get(enterpriseId + "/" + cno);
        return tokens == null ? new ArrayList<String>() : new ArrayList<>(tokens);
    }

    /** md5 of the agent's current password (changePwd changes it). */
    public synchronized String passwordMd5(String enterpriseId, String crmId) {
        try {
            return passwordMd5.get(key(agent(enterprise(enterpriseId), "crmId", crmId)));
        } catch (Refused | JSONException e) {
            return null;
        }
    }

    /** {enterpriseId, cno, telA, telB, telX} for each X number bound. */
    public synchronized List<JSONObject> xBindings() {
        return new ArrayList<>(xBindings);
    }

    /** {enterpriseId, cno, tel} for each preview call. */
    public synchronized List<JSONObject> previewCalls() {
        return new ArrayList<>(previewCalls);
    }

    /** The bodies posted to app/actionReport. */
    public synchronized List<JSONObject> operationLogs() {
        return new ArrayList<>(operationLogs);
    }

    /** The bodies posted to app/mediaReport. */
    public synchronized List<JSONObject> mediaLogs() {
        return new ArrayList<>(mediaLogs);
    }

    /** {report: "logReport" or "actionReport", enterpriseId, timestamp} for each tphone report. */
    public synchronized List<JSONObject> tphoneReports() {
        return new ArrayList<>(tphoneReports);
    }

    // ---- HTTP ----

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject answer;
        try {
            String path = exchange.getRequestURI().getPath();
            String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            if (path.equals(PREFIX + "/app/actionReport") || path.equals(PREFIX + "/app/mediaReport")) {
                answer = postedLog(path, new JSONObject(body));
            } else {
                Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
                params.putAll(parse(body));
                answer = route(path, params);
                if (answer == null) {
                    status = 404;
                    answer = refusal("接口不存在: " + path);
                }
            }
        } catch (JSONException e) {
            answer = refusal("请求格式错误: " + e.getMessage());
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private synchronized JSONObject postedLog(String path, JSONObject log) throws JSONException {
        (path.endsWith("/actionReport") ? operationLogs : mediaLogs).add(log);
        return ok(new JSONObject());
    }

    private synchronized JSONObject route(String path, Map<String, String> p) throws JSONException {
        try {
            switch (path) {
                case PREFIX + "/app/agentToken/get":
                    return agentToken(p);
                case PREFIX + "/tphone/logReport":
                case PREFIX + "/tphone/actionReport":
                    return tphoneReport(path.substring(path.lastIndexOf('/') + 1), p);
                case PREFIX + "/app/authenticate":
                    return authenticate(signedAgent(p));
                case PREFIX + "/agentTel/verification":
                    return verification(signedAgent(p), need(p, "tel"));
                case PREFIX + "/agentTel/confirmed":
                    return confirmed(signedAgent(p), need(p, "tel"), need(p, "code"));
                case PREFIX + "/agent/login":
                    return login(signedAgent(p), p.get("bindTel"));
                case PREFIX + "/agent/logout":
                    return logout(signedAgent(p));
                case PREFIX + "/axb/bindNumber":
                    return bindNumber(signedAgent(p), need(p, "telB"));
                case PREFIX + "/app/personnel/changePwd":
                    return changePwd(signedAgent(p), need(p, "password"));
                case PREFIX + "/previewOutcall":
                    return previewOutcall(signedAgent(p), need(p, "tel"));
                default:
                    return null;
            }
        } catch (Refused e) {
            return refusal(e.getMessage());
        }
    }

    // ---- the paths ----

    /** validateType 2: sign = md5(enterpriseId + timestamp + enterprise token). */
    private JSONObject agentToken(Map<String, String> p) throws Refused, JSONException {
        JSONObject enterprise = enterprise(need(p, "enterpriseId"));
        checkSign(p, md5(enterprise.getString("id") + need(p, "timestamp") + enterprise.getString("token")));
        JSONObject agent = agent(enterprise, "cno", need(p, "cno"));
        String token = randomHex(16);
        List<String> tokens = agentTokens.get(key(agent));
        if (tokens == null) {
            tokens = new ArrayList<>();
            agentTokens.put(key(agent), tokens);
        }
        tokens.add(token);
        return ok(new JSONObject().put("token", token));
    }

    /** sign = md5(enterpriseId + timestamp). */
    private JSONObject tphoneReport(String report, Map<String, String> p) throws Refused, JSONException {
        JSONObject enterprise = enterprise(need(p, "enterpriseId"));
        String timestamp = need(p, "timestamp");
        checkSign(p, md5(enterprise.getString("id") + timestamp));
        tphoneReports.add(new JSONObject().put("report", report)
                .put("enterpriseId", enterprise.getString("id")).put("timestamp", timestamp));
        return ok(new JSONObject());
    }

    private JSONObject authenticate(JSONObject agent) throws Refused, JSONException {
        JSONObject enterprise = enterprise(agent);
        JSONObject d = new JSONObject()
                .put("cno", agent.getString("cno"))
                .put("exten", agent.getString("exten"))
                .put("extenPassword", agent.getString("extenPassword"))
                .put("secretKey", enterprise.getString("secretKey"))
                .put("isTelVerify", agent.getString("isTelVerify"))
                .put("webrtcSips", webrtcSips());
        if (agent.has("audioParams")) {
            d.put("audioParams", agent.getJSONObject("audioParams"));
        }
        return ok(d);
    }

    private JSONObject verification(JSONObject agent, String tel) throws JSONException {
        codes.put(tel, String.format("%06d", random.nextInt(1000000)));
        return ok(new JSONObject());
    }

    private JSONObject confirmed(JSONObject agent, String tel, String code) throws Refused, JSONException {
        if (!code.equals(codes.get(tel))) {
            throw new Refused("验证码错误");
        }
        codes.remove(tel);
        verified.add(key(agent) + "/" + tel);
        return ok(new JSONObject());
    }

    /** An agent with isTelVerify "1" logs in only with a phone it confirmed. */
    private JSONObject login(JSONObject agent, String bindTel) throws Refused, JSONException {
        if ("1".equals(agent.getString("isTelVerify")) && !verified.contains(key(agent) + "/" + bindTel)) {
            throw new Refused("绑定电话未验证");
        }
        loggedIn.put(key(agent), bindTel == null ? "" : bindTel);
        JSONObject enterprise = enterprise(agent);
        return ok(new JSONObject()
                .put("enterpriseId", enterprise.getString("id"))
                .put("cno", agent.getString("cno"))
                .put("exten", agent.getString("exten"))
                .put("extenPassword", agent.getString("extenPassword"))
                .put("secretKey", enterprise.getString("secretKey"))
                .put("webrtcSips", webrtcSips()));
    }

    private JSONObject logout(JSONObject agent) throws Refused, JSONException {
        if (loggedIn.remove(key(agent)) == null) {
            throw new Refused("座席未登录");
        }
        return ok(new JSONObject());
    }

    /** telA is the agent's phone; telX the first X number of the enterprise that telA has free,
     * else the X number of telA's oldest binding, which is released. */
    private JSONObject bindNumber(JSONObject agent, String telB) throws Refused, JSONException {
        String enterpriseId = agent.getString("enterpriseId");
        String telA = loggedIn.get(key(agent));
        if (telA == null || telA.isEmpty()) {
            telA = agent.getString("bindTel");
        }
        Set<String> used = new HashSet<>();
        JSONObject oldest = null;
        for (JSONObject b : xBindings) {
            if (b.getString("enterpriseId").equals(enterpriseId) && b.getString("telA").equals(telA)) {
                if (b.getString("telB").equals(telB)) {
                    return ok(new JSONObject().put("telA", telA).put("telX", b.getString("telX")));
                }
                used.add(b.getString("telX"));
                oldest = oldest == null ? b : oldest;
            }
        }
        JSONArray xNumbers = enterprise(agent).getJSONArray("xNumbers");
        String telX = null;
        for (int i = 0; i < xNumbers.length() && telX == null; i++) {
            telX = used.contains(xNumbers.getString(i)) ? null : xNumbers.getString(i);
        }
        if (telX == null && oldest != null) {
            xBindings.remove(oldest);
            telX = oldest.getString("telX");
        }
        if (telX == null) {
            throw new Refused("没有可用的中间号");
        }
        xBindings.add(new JSONObject().put("enterpriseId", enterpriseId).put("cno", agent.getString("cno"))
                .put("telA", telA).put("telB", telB).put("telX", telX));
        return ok(new JSONObject().put("telA", telA).put("telX", telX));
    }

    /** The sign was made with the old password; the new one comes as its md5. */
    private JSONObject changePwd(JSONObject agent, String newPasswordMd5) throws JSONException {
        passwordMd5.put(key(agent), newPasswordMd5);
        return ok(new JSONObject());
    }

    private JSONObject previewOutcall(JSONObject agent, String tel) throws Refused, JSONException {
        if (!loggedIn.containsKey(key(agent))) {
            throw new Refused("座席未登录");
        }
        JSONObject call = new JSONObject().put("enterpriseId", agent.getString("enterpriseId"))
                .put("cno", agent.getString("cno")).put("tel", tel);
        previewCalls.add(call);
        return ok(new JSONObject(call.toString()));
    }

    // ---- signs and data ----

    /**
     * validateType 4: sign = md5(enterpriseId + crmId + timestamp + md5(password));
     * validateType 6: sign = md5(enterpriseId + cno + timestamp + agentToken).
     */
    private JSONObject signedAgent(Map<String, String> p) throws Refused, JSONException {
        JSONObject enterprise = enterprise(need(p, "enterpriseId"));
        String prefix = enterprise.getString("id");
        String timestamp = need(p, "timestamp");
        String validateType = String.valueOf(p.get("validateType"));
        if (validateType.equals("4")) {
            String crmId = need(p, "crmId");
            JSONObject agent = agent(enterprise, "crmId", crmId);
            checkSign(p, md5(prefix + crmId + timestamp + passwordMd5.get(key(agent))));
            return agent;
        } else if (validateType.equals("6")) {
            String cno = need(p, "cno");
            JSONObject agent = agent(enterprise, "cno", cno);
            List<String> tokens = agentTokens.get(key(agent));
            if (tokens != null) {
                for (String token : tokens) {
                    if (md5(prefix + cno + timestamp + token).equals(p.get("sign"))) {
                        return agent;
                    }
                }
            }
            throw new Refused("签名验证失败");
        }
        throw new Refused("validateType错误");
    }

    private static void checkSign(Map<String, String> p, String expected) throws Refused {
        if (!expected.equals(p.get("sign"))) {
            throw new Refused("签名验证失败");
        }
    }

    private static String need(Map<String, String> p, String name) throws Refused {
        String value = p.get(name);
        if (value == null || value.isEmpty()) {
            throw new Refused("缺少参数" + name);
        }
        return value;
    }

    private JSONObject enterprise(String id) throws Refused, JSONException {
        JSONArray enterprises = data.getJSONArray("enterprises");
        for (int i = 0; i < enterprises.length(); i++) {
            if (enterprises.getJSONObject(i).getString("id").equals(id)) {
                return enterprises.getJSONObject(i);
            }
        }
        throw new Refused("企业不存在");
    }

    private JSONObject enterprise(JSONObject agent) throws Refused, JSONException {
        return enterprise(agent.getString("enterpriseId"));
    }

    private JSONObject agent(JSONObject enterprise, String field, String value) throws Refused, JSONException {
        JSONArray agents = data.getJSONArray("agents");
        for (int i = 0; i < agents.length(); i++) {
            JSONObject agent = agents.getJSONObject(i);
            if (agent.getString("enterpriseId").equals(enterprise.getString("id"))
                    && agent.getString(field).equals(value)) {
                return agent;
            }
        }
        throw new Refused("座席不存在");
    }

    private static String key(JSONObject agent) throws JSONException {
        return agent.getString("enterpriseId") + "/" + agent.getString("cno");
    }

    private JSONArray webrtcSips() throws JSONException {
        return new JSONArray().put(new JSONObject().put("url", gatewayUrl));
    }

    private static JSONObject ok(JSONObject d) throws JSONException {
        return new JSONObject().put("result", "0").put("description", "ok").put("data", d);
    }

    private static JSONObject refusal(String description) {
        try {
            return new JSONObject().put("result", "1").put("description", description);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Lower-case hex of the UTF-8 MD5, as WatchHttpApi signs. */
    public static String md5(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b & 255));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private String randomHex(int bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes; i++) {
            sb.append(String.format("%02x", random.nextInt(256)));
        }
        return sb.toString();
    }

    private static Map<String, String> parse(String encoded) throws UnsupportedEncodingException {
        Map<String, String> params = new HashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                String name = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            }
        }
        return params;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** Starts a gateway and a platform that points at it, prints both addresses, runs until killed. */
    public static void main(String[] args) throws Exception {
        GatewayServer gateway = new GatewayServer();
        gateway.start();
        PlatformServer platform = new PlatformServer(gateway.url());
        platform.start();
        System.out.println("platform " + platform.url());
        System.out.println("gateway " + gateway.url());
    }
}
