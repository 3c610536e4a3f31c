/*
 * Stand-in for the platform server (not the real platform): an HTTPS server on port 443 of this
 * machine, reached as api.clone-installer.example through stubs/hosts, that does the platform's work
 * for exactly the calls MainActivity makes. It checks each signed envelope and binds a device's first
 * key to its device_fp, keeps devices and licences in memory, and "mails" email codes by printing
 * them. The administrator's decisions (approving, rejecting or suspending a device, moving licences
 * through their build states, the current base and installer versions) are plain public state that
 * test code changes; the stand-in never takes one by itself. A built APK is a placeholder file that
 * names its package, sent at a modest pace like a phone's network.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class PlatformServer {
    /** A clone's package is this prefix plus its licence's suffix, as MainActivity.row derives it. */
    public static final String CLONE_PACKAGE_PREFIX = "jp.naver.line.android.";
    static final int PORT = 443, FILE_SIZE = 256 * 1024, CHUNK = 8 * 1024, CHUNK_MS = 25;

    public static final class Device {
        public volatile String status, name = "", company = "", purpose = "", email = "", rejectReason = "";
        public volatile String code, deviceModel, androidVer, installerVer;
        public Device(String status) { this.status = status; }
    }

    public static final class License {
        public final String id, fp, label;
        public volatile String status = "requested", suffix = "", baseVer = "";
        License(String id, String fp, String label) { this.id = id; this.fp = fp; this.label = label; }
    }

    /** Devices by device_fp; a phone that never registered has none. */
    public final Map<String, Device> devices = new ConcurrentHashMap<>();
    /** Licences by license_id, in the order they were requested. */
    public final Map<String, License> licenses = Collections.synchronizedMap(new LinkedHashMap<>());
    public volatile String currentBaseVer = "1";
    public volatile int installerVersion = 1;
    private final Map<String, String> keys = new ConcurrentHashMap<>();   // device_fp -> first device_pub it showed
    private final AtomicInteger licenseSeq = new AtomicInteger();
    private final SecureRandom random = new SecureRandom();
    private final HttpsServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool();

    /** Listens with the certificate in the PKCS12 file named by -Dplatform.keystore. */
    public static PlatformServer start() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        char[] pass = "changeit".toCharArray();
        try (InputStream in = new FileInputStream(System.getProperty("platform.keystore"))) { ks.load(in, pass); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        return new PlatformServer(tls);
    }

    private PlatformServer(SSLContext tls) throws Exception {
        http = HttpsServer.create(new InetSocketAddress(PORT), 0);
        http.setHttpsConfigurator(new HttpsConfigurator(tls));
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        http.start();
    }

    public void stop() { http.stop(0); pool.shutdownNow(); }

    /** A new licence in state requested, as /v1/request makes it. */
    public License addLicense(String fp, String label) {
        License l = new License("L" + licenseSeq.incrementAndGet(), fp, label);
        licenses.put(l.id, l);
        return l;
    }

    private void handle(HttpExchange x) {
        try {
            String path = x.getRequestURI().getPath();
            if ("GET".equals(x.getRequestMethod())) get(x, path);
            else post(x, path, strictJson(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        } catch (Exception e) {
            try { send(x, 400, error(String.valueOf(e))); } catch (Exception ignore) {}
        } finally { x.close(); }
    }

    /** org.json lets a raw control character stand inside a string; JSON (RFC 8259) and the platform do not. */
    private static JSONObject strictJson(String body) throws Exception {
        boolean inString = false;
        for (int i = 0; i < body.length(); i++) {
            char c = body.charAt(i);
            if (inString && c == '\\') i++;
            else if (c == '"') inString = !inString;
            else if (inString && c < 0x20) throw new IllegalArgumentException("unescaped control character in a string");
        }
        return new JSONObject(body);
    }

    private void get(HttpExchange x, String path) throws Exception {
        if (path.equals("/v1/installer_version")) { send(x, 200, new JSONObject().put("version", String.valueOf(installerVersion))); return; }
        if (path.equals("/download")) { sendFile(x, "com.obmerex.installer", "version " + installerVersion); return; }
        License l = path.startsWith("/files/") ? licenses.get(path.substring(7).replace(".apk", "")) : null;
        if (l != null && installable(l)) sendFile(x, CLONE_PACKAGE_PREFIX + l.suffix, "base " + l.baseVer);
        else send(x, 404, error("not found"));
    }

    private void post(HttpExchange x, String path, JSONObject env) throws Exception {
        String fp = verify(env, path);
        if (fp == null) { send(x, 401, error("bad signature or key")); return; }
        Device d = devices.get(fp);
        if (path.equals("/v1/mine")) { send(x, 200, mine(fp, d)); return; }
        if (path.equals("/v1/register")) {
            if (d == null) { d = new Device("pending_email"); devices.put(fp, d); }
            d.name = env.optString("name"); d.company = env.optString("company"); d.purpose = env.optString("purpose");
            d.email = env.optString("email"); d.deviceModel = env.optString("device_model");
            d.androidVer = env.optString("android_ver"); d.installerVer = env.optString("installer_ver");
            d.status = "pending_email";
            mailCode(d);
            send(x, 200, new JSONObject().put("status", d.status));
            return;
        }
        if (d == null) { send(x, 404, error("device not registered")); return; }
        if (path.equals("/v1/verify-email")) {
            if (!"pending_email".equals(d.status) || !env.optString("code").equals(d.code)) { send(x, 400, error("wrong or expired code")); return; }
            d.status = "pending_review"; d.code = null;
            send(x, 200, new JSONObject().put("status", d.status));
        } else if (path.equals("/v1/resend-code")) {
            if (!"pending_email".equals(d.status)) { send(x, 409, error("email already verified")); return; }
            mailCode(d);
            send(x, 200, new JSONObject().put("sent", true));
        } else if (path.equals("/v1/request")) {
            if (!"approved".equals(d.status)) { send(x, 403, error("device not approved")); return; }
            License l = addLicense(fp, env.optString("label"));
            send(x, 200, new JSONObject().put("license_id", l.id).put("status", l.status));
        } else {
            int cut = path.lastIndexOf('/');
            License l = licenses.get(path.substring(cut + 1));
            if (l == null || !l.fp.equals(fp)) { send(x, 404, error("no such licence")); return; }
            switch (path.substring(0, cut)) {
                case "/v1/clone_status": send(x, 200, new JSONObject().put("status", l.status)); break;
                case "/v1/clone":
                    if (!installable(l)) { send(x, 409, error("licence not installable")); break; }
                    x.getResponseHeaders().set("Location", "https://" + x.getRequestHeaders().getFirst("Host") + "/files/" + l.id + ".apk");
                    send(x, 302, new JSONObject());
                    break;
                case "/v1/update_base":
                    l.baseVer = currentBaseVer;   // the stand-in's build is its placeholder file, made again at once
                    send(x, 200, new JSONObject().put("status", l.status).put("base_ver", l.baseVer));
                    break;
                default: send(x, 404, error("unknown call"));
            }
        }
    }

    /** The device_fp of a well-signed envelope whose key is the one bound to it, else null. */
    private String verify(JSONObject env, String path) {
        try {
            String fp = env.getString("device_fp"), pub = env.getString("device_pub");
            Signature s = Signature.getInstance("SHA256withECDSA");
            s.initVerify(KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(pub))));
            s.update((fp + "\nPOST\n" + path + "\n" + env.getString("nonce") + "\n" + env.getLong("ts")).getBytes(StandardCharsets.UTF_8));
            if (!s.verify(Base64.getDecoder().decode(env.getString("sig")))) return null;
            String bound = keys.putIfAbsent(fp, pub);
            return bound == null || bound.equals(pub) ? fp : null;
        } catch (Exception e) { return null; }
    }

    private JSONObject mine(String fp, Device d) throws Exception {
        JSONObject o = new JSONObject();
        if (d != null) o.put("device", new JSONObject().put("status", d.status).put("email", d.email).put("name", d.name)
                .put("company", d.company).put("purpose", d.purpose).put("reject_reason", d.rejectReason));
        JSONArray list = new JSONArray();
        List<License> all;
        synchronized (licenses) { all = new ArrayList<>(licenses.values()); }
        for (License l : all) if (l.fp.equals(fp)) list.put(new JSONObject().put("license_id", l.id).put("status", l.status)
                .put("suffix", l.suffix).put("label", l.label).put("base_ver", l.baseVer));
        return o.put("licenses", list).put("current_base_ver", currentBaseVer);
    }

    /** A new 6-digit code, "mailed" by printing it. */
    private void mailCode(Device d) {
        d.code = String.format("%06d", random.nextInt(1_000_000));
        System.out.println("[platform mail] to " + d.email + ": your code is " + d.code);
    }

    private static boolean installable(License l) { return "build_success".equals(l.status) || "build_failed".equals(l.status); }

    private static JSONObject error(String msg) throws Exception { return new JSONObject().put("error", msg); }

    private static void send(HttpExchange x, int code, JSONObject body) throws Exception {
        byte[] b = body.toString().getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json");
        x.getResponseHeaders().set("Connection", "close");
        x.sendResponseHeaders(code, b.length);
        try (OutputStream os = x.getResponseBody()) { os.write(b); }
    }

    /** The placeholder APK: a line naming the package, padded to FILE_SIZE and sent a chunk at a time. */
    private static void sendFile(HttpExchange x, String pkg, String build) throws Exception {
        byte[] file = new byte[FILE_SIZE];
        byte[] head = ("placeholder APK of package " + pkg + ", " + build + "\n").getBytes(StandardCharsets.UTF_8);
        System.arraycopy(head, 0, file, 0, head.length);
        x.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        x.getResponseHeaders().set("Connection", "close");
        x.sendResponseHeaders(200, file.length);
        try (OutputStream os = x.getResponseBody()) {
            for (int off = 0; off < file.length; off += CHUNK) { os.write(file, off, CHUNK); os.flush(); Thread.sleep(CHUNK_MS); }
        }
    }
}
