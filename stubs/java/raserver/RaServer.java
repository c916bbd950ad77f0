// Stand-in replacement for the RA/CA server, written from the app's own calls. It is NOT the real
// server: only a small working replacement so the app can be run and tested on this machine.
package raserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * The HTTP side of the replacement: one endpoint, {@code POST /gateway}, whose
 * {@code REQUEST_ACTION} header picks the operation. {@code DIGEST} must be
 * Base64(SHA-256(body + secret)) for one of the secrets in {@code /raserver/server.properties}.
 * Every answer is HTTP 200 JSON with a {@code result} object ({@code result}, {@code errorCode},
 * {@code errorMsg}) plus the operation's fields. Every handled action except the history search
 * is recorded in the user's history (face calls carry no name: they go under "").
 */
public class RaServer {

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final String HISTORY = "SEARCH_USER_OPERATION_HISTORY";
    private static final String SEAL_PIC = "ZSH_APP_SET_PERSONAL_SEAL_PIC";
    private static final byte[] PNG_SIGNATURE = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'};
    private static final String[] REQUEST_TYPES = {"新办", "变更", "续签", "补办"};
    /** The actions handled (besides the history search) and how the history describes them. */
    private static final Map<String, String> DESCRIPTIONS = new HashMap<>();

    static {
        DESCRIPTIONS.put("ZSH_APP_GET_MOBILE_CERT_REQUEST_LIST", "查询证书申请列表");
        DESCRIPTIONS.put("EXT_APPLY_PUBLIC_KEY_BY_P10", "申请证书");
        DESCRIPTIONS.put("UPLOAD_APP_ERROR", "上传反馈信息");
        DESCRIPTIONS.put("APP_USER_LOG_FILE_UPLOAD", "上传日志文件");
        DESCRIPTIONS.put(SEAL_PIC, "设置个人签名图片");
        DESCRIPTIONS.put("GET_FACE_AUTH_LINE", "获取人脸认证线路");
        DESCRIPTIONS.put("EXT_FACE_AUTH_INIT", "人脸认证初始化");
        DESCRIPTIONS.put("EXT_APP_GET_FACE_AUTH_TOKEN", "获取人脸认证凭证");
        DESCRIPTIONS.put("EXT_GET_APP_FACE_AUTH_RESULT", "查询人脸认证结果");
    }

    private final HttpServer http;
    private final Store store;
    private final CertAuthority ca;
    private final List<String> secrets;

    private RaServer(HttpServer http, Store store, CertAuthority ca, List<String> secrets) {
        this.http = http;
        this.store = store;
        this.ca = ca;
        this.secrets = secrets;
    }

    /** Starts a fresh replacement (state seeded from requests.json) on the loopback port; 0 = a free one. */
    public static RaServer start(int port) throws IOException {
        CertAuthority ca;
        try {
            ca = new CertAuthority();
        } catch (GeneralSecurityException e) {
            throw new IOException("CA can't be made", e);
        }
        List<String> secrets = new ArrayList<>();
        for (String s : settings().getProperty("secrets", "").split(",")) {
            if (!s.trim().isEmpty()) {
                secrets.add(s.trim());
            }
        }
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        RaServer server = new RaServer(http, Store.load(), ca, secrets);
        http.createContext("/gateway", server::handle);
        http.start();
        return server;
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** The base URL the app's setting points at: {@code http://localhost:<port>/}. */
    public String getBaseUrl() {
        return "http://localhost:" + getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    public X509Certificate getCaCertificate() {
        return ca.getCaCertificate();
    }

    /** The replacement's CA, e.g. to issue a certificate for a key without HTTP. */
    public CertAuthority ca() {
        return ca;
    }

    /** The replacement's state (requests, issued certificates, uploads, history). */
    public Store store() {
        return store;
    }

    /** Starts on the port of args[0], else of server.properties, and prints the URL. */
    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args.length > 0 ? args[0] : settings().getProperty("port", "8090").trim());
        RaServer server = start(port);
        System.out.println("RA/CA server replacement (stand-in, not the real server) listening on "
                + server.getBaseUrl() + " (POST " + server.getBaseUrl() + "gateway)");
    }

    static Properties settings() throws IOException {
        Properties p = new Properties();
        try (InputStream in = RaServer.class.getResourceAsStream("/raserver/server.properties")) {
            if (in == null) {
                throw new IOException("raserver/server.properties is not on the class path");
            }
            p.load(in);
        }
        return p;
    }

    private void handle(HttpExchange exchange) throws IOException {
        JsonObject answer;
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
                answer = fail("1000", "只支持POST请求");
            } else {
                answer = answer(exchange.getRequestHeaders().getFirst("REQUEST_ACTION"),
                        exchange.getRequestHeaders().getFirst("DIGEST"), body);
            }
        } catch (RuntimeException e) {
            answer = fail("9999", "服务器内部错误：" + e);
        }
        byte[] out = GSON.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    /** Checks the digest and the action, runs it and records it. */
    private JsonObject answer(String action, String digest, byte[] raw) {
        if (!digestMatches(digest, raw)) {
            return fail("1001", "签名校验失败");
        }
        if (action == null || !(DESCRIPTIONS.containsKey(action) || HISTORY.equals(action))) {
            return fail("1002", "不支持的操作：" + action);
        }
        JsonObject body;
        try {
            JsonElement parsed = JsonParser.parseString(new String(raw, StandardCharsets.UTF_8));
            if (!parsed.isJsonObject()) {
                return fail("1003", "请求内容格式错误");
            }
            body = parsed.getAsJsonObject();
        } catch (RuntimeException e) {
            return fail("1003", "请求内容格式错误");
        }
        synchronized (store) {
            JsonObject answer = run(action, body);
            if (!HISTORY.equals(action)) {
                boolean face = action.contains("FACE_AUTH");
                String description = DESCRIPTIONS.get(action);
                if (action.equals("EXT_APPLY_PUBLIC_KEY_BY_P10")) {
                    description += typeLabel(str(body, "requestType"));
                }
                store.record(face ? "" : str(body, "name"), action.equals(SEAL_PIC) ? "SAVE_SEAL_PICTURE" : action,
                        description, answer.getAsJsonObject("result").get("result").getAsString());
            }
            return answer;
        }
    }

    private boolean digestMatches(String digest, byte[] body) {
        if (digest == null) {
            return false;
        }
        byte[] given = digest.trim().getBytes(StandardCharsets.US_ASCII);
        for (String secret : secrets) {
            try {
                MessageDigest sha = MessageDigest.getInstance("SHA-256");
                sha.update(body);
                sha.update(secret.getBytes(StandardCharsets.UTF_8));
                byte[] expected = Base64.getEncoder().encode(sha.digest());
                if (MessageDigest.isEqual(expected, given)) {
                    return true;
                }
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }
        return false;
    }

    private JsonObject run(String action, JsonObject b) {
        String name = str(b, "name");
        switch (action) {
            case "ZSH_APP_GET_MOBILE_CERT_REQUEST_LIST": {
                JsonArray data = new JsonArray();
                for (Store.Request r : store.openRequests(name)) {
                    JsonObject o = GSON.toJsonTree(r).getAsJsonObject();
                    o.remove("name");
                    data.add(o);
                }
                JsonObject answer = ok();
                answer.add("data", data);
                return answer;
            }
            case "EXT_APPLY_PUBLIC_KEY_BY_P10":
                return applyByP10(b, name);
            case "UPLOAD_APP_ERROR": {
                String content = str(b, "content");
                if (content.trim().isEmpty()) {
                    return fail("3001", "上传内容不能为空");
                }
                store.addMessage(name, content);
                return ok();
            }
            case "APP_USER_LOG_FILE_UPLOAD": {
                byte[] file = decode(str(b, "logFileBase64"));
                if (file == null || file.length == 0) {
                    return fail("3002", "日志文件为空或无法解码");
                }
                String suffix = str(b, "fileSuffix");
                store.addLogFile(name, suffix.isEmpty() ? "txt" : suffix, file);
                return ok();
            }
            case SEAL_PIC: {
                byte[] png = decode(str(b, "sealPicBase64"));
                if (!isPng(png)) {
                    return fail("3003", "签名图片不是有效的PNG图片");
                }
                store.setSealPicture(name, png);
                return ok();
            }
            case HISTORY: {
                JsonObject answer = ok();
                answer.add("operationHistory", GSON.toJsonTree(store.history(name)));
                return answer;
            }
            default:
                return face(action, b);
        }
    }

    /** Checks the request, issues the certificate and answers it as PKCS#7 (Base64). */
    private JsonObject applyByP10(JsonObject b, String name) {
        Store.Request r = store.findRequest(str(b, "raRequestId"));
        if (r == null || r.closed) {
            return fail("2001", "证书申请不存在或已处理");
        }
        if (!r.name.equals(name)) {
            return fail("2002", "证书申请不属于该用户");
        }
        if (!r.verifyCode.equals(str(b, "verifyCode"))) {
            return fail("2003", "校验码错误");
        }
        if (!matches(b, "requestType", r.requestType) || !matches(b, "creditCode", r.creditCode)
                || !matches(b, "sealType", r.sealType) || !matches(b, "raUserTableId", r.raUserTableId)) {
            return fail("2004", "申请信息与证书申请不符");
        }
        PublicKey key;
        if (r.requestType.equals("1") || r.requestType.equals("4")) {
            try {
                key = CertAuthority.verifiedKey(str(b, "p10Base64"));
            } catch (GeneralSecurityException | RuntimeException e) {
                return fail("2005", "P10校验失败");
            }
        } else if (r.requestType.equals("2") || r.requestType.equals("3")) {
            X509Certificate old = store.issuedCertificate(r.name, r.creditCode, r.sealType);
            if (old == null) {
                return fail("2006", "原证书不存在");
            }
            key = old.getPublicKey();
        } else {
            return fail("2007", "不支持的申请类型");
        }
        try {
            X509Certificate cert = ca.issue(key, r.name, r.corpName, r.creditCode);
            String p7b = ca.p7bBase64(cert);
            store.closeWith(r, cert);
            JsonObject answer = ok();
            answer.addProperty("p7bBase64", p7b);
            return answer;
        } catch (GeneralSecurityException e) {
            return fail("2008", "证书签发失败");
        }
    }

    /** The face verification calls: line, init, token and result. */
    private JsonObject face(String action, JsonObject b) {
        String requestId = str(b, "requestId");
        switch (action) {
            case "GET_FACE_AUTH_LINE": {
                JsonObject answer = ok();
                answer.addProperty("faceAuthLine", "1");
                return answer;
            }
            case "EXT_FACE_AUTH_INIT": {
                String authType = str(b, "authType");
                if (authType.equals("ID_PRO") && (str(b, "idCardNum").isEmpty() || str(b, "realName").isEmpty())) {
                    return fail("4001", "身份证号和姓名不能为空");
                }
                if (authType.equals("PV_FV") && str(b, "compareReqId").isEmpty()) {
                    return fail("4001", "比对请求号不能为空");
                }
                if (!Arrays.asList("ID_PLUS", "ID_PRO", "PV_FV").contains(authType)) {
                    return fail("4002", "不支持的认证类型：" + authType);
                }
                JsonObject answer = ok();
                answer.addProperty("requestId", store.newFaceRequest());
                if (authType.equals("PV_FV")) {
                    answer.addProperty("faceAuthLine", "1");
                }
                return answer;
            }
            case "EXT_APP_GET_FACE_AUTH_TOKEN": {
                if (store.certifyIdOf(requestId) == null) {
                    return fail("4003", "认证请求不存在");
                }
                if (str(b, "metaInfo").isEmpty()) {
                    return fail("4004", "设备信息不能为空");
                }
                JsonObject answer = ok();
                answer.addProperty("certifyId", store.newCertifyId(requestId));
                return answer;
            }
            default: { // EXT_GET_APP_FACE_AUTH_RESULT
                String certifyId = store.certifyIdOf(requestId);
                if (certifyId == null) {
                    return fail("4003", "认证请求不存在");
                }
                boolean done = !certifyId.isEmpty();
                JsonObject answer = result("success", done ? "1" : "0", done ? "认证通过" : "认证未完成");
                JsonObject authData = new JsonObject();
                authData.addProperty("requestId", requestId);
                authData.addProperty("subCode", done ? "1" : "0");
                answer.add("authData", authData);
                return answer;
            }
        }
    }

    private static boolean matches(JsonObject b, String key, String expected) {
        String posted = str(b, key);
        return posted.isEmpty() || posted.equals(expected);
    }

    /** "（新办）" .. "（补办）" for request types 1..4, else "". */
    private static String typeLabel(String requestType) {
        int i = "1234".indexOf(requestType);
        return requestType.length() == 1 && i >= 0 ? "（" + REQUEST_TYPES[i] + "）" : "";
    }

    /** Decodes Base64 with or without line breaks; null when it is not Base64. */
    private static byte[] decode(String base64) {
        try {
            return Base64.getMimeDecoder().decode(base64);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static boolean isPng(byte[] data) {
        if (data == null || data.length < PNG_SIGNATURE.length
                || !Arrays.equals(Arrays.copyOf(data, PNG_SIGNATURE.length), PNG_SIGNATURE)) {
            return false;
        }
        try {
            return ImageIO.read(new ByteArrayInputStream(data)) != null;
        } catch (IOException | RuntimeException e) {
            return false;
        }
    }

    /** A string field of the body; "" when missing or null. */
    private static String str(JsonObject b, String key) {
        JsonElement e = b.get(key);
        if (e == null || e.isJsonNull()) {
            return "";
        }
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static JsonObject result(String result, String errorCode, String errorMsg) {
        JsonObject code = new JsonObject();
        code.addProperty("result", result);
        code.addProperty("errorCode", errorCode);
        code.addProperty("errorMsg", errorMsg);
        JsonObject answer = new JsonObject();
        answer.add("result", code);
        return answer;
    }

    private static JsonObject ok() {
        return result("success", "0", "");
    }

    private static JsonObject fail(String errorCode, String errorMsg) {
        return result("fail", errorCode, errorMsg);
    }
}
