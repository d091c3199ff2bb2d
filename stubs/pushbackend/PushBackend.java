// Small working replacement for the push backend (https://push-backend.example), a server that
// can't be had here. It keeps subscribed devices, with the session cookie they came with, in memory
// and answers NativePushRegistration's
// subscribe, status and unsubscribe calls from what it holds. It listens on 127.0.0.1:443 with the
// self-signed certificate in stubs/push-backend.p12; the JVM settings jdk.net.hosts.file
// (stubs/hosts) and javax.net.ssl.trustStore point the app's unchanged ENDPOINT at it.
package pushbackend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public final class PushBackend {
    static final String PATH = "/api/native-push/user/device";

    private static final class Device {
        final String secret;
        final String token;
        final String session;

        Device(String secret, String token, String session) {
            this.secret = secret;
            this.token = token;
            this.session = session;
        }
    }

    private final Map<String, Device> devices = new ConcurrentHashMap<>();
    private final HttpsServer server;

    private PushBackend(HttpsServer server) {
        this.server = server;
    }

    /** Starts the server with the key store at keyStorePath (password "changeit"). */
    public static PushBackend start(String keyStorePath) throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(keyStorePath)) {
            keys.load(input, password);
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance("SunX509");
        managers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 16);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        PushBackend backend = new PushBackend(server);
        server.createContext(PATH, backend::handle);
        server.start();
        return backend;
    }

    public void stop() {
        server.stop(0);
    }

    /** The token that a subscribed device gave, or null when the device isn't held. */
    public String token(String deviceId) {
        Device device = devices.get(deviceId);
        return device == null ? null : device.token;
    }

    /** The Cookie header that a subscribed device's request carried, or null. */
    public String session(String deviceId) {
        Device device = devices.get(deviceId);
        return device == null ? null : device.session;
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 400;
        JSONObject answer = new JSONObject();
        try {
            if (!"POST".equals(exchange.getRequestMethod()) || !PATH.equals(exchange.getRequestURI().getPath())) {
                status = 404;
                throw new IllegalArgumentException("unknown route");
            }
            byte[] body;
            try (InputStream input = exchange.getRequestBody()) {
                body = input.readNBytes(64 * 1024 + 1);
            }
            if (body.length > 64 * 1024) throw new IllegalArgumentException("body too large");
            JSONObject request = new JSONObject(new String(body, StandardCharsets.UTF_8));
            status = answer(request, exchange.getRequestHeaders().getFirst("Cookie"), answer);
        } catch (Exception refused) {
            answer = new JSONObject();
            try {
                answer.put("ok", false).put("error", String.valueOf(refused.getMessage()));
            } catch (Exception ignored) {}
        }
        byte[] out = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(out);
        }
    }

    /** Fills answer and returns the HTTP status; a bad request throws. */
    private int answer(JSONObject request, String session, JSONObject answer) throws Exception {
        String id = request.getString("deviceId");
        String secret = request.getString("deviceSecret");
        if (!id.matches("[a-f0-9]{32}") || !secret.matches("[a-f0-9]{64}")) {
            throw new IllegalArgumentException("malformed device");
        }
        Device known = devices.get(id);
        // A known device must bring the secret it subscribed with.
        if (known != null && !known.secret.equals(secret)) {
            answer.put("ok", false).put("error", "wrong secret");
            return 403;
        }
        switch (request.getString("action")) {
            case "subscribe": {
                String token = request.getString("fcmToken");
                // The games and preferences must be there, a list and an object.
                request.getJSONArray("games");
                request.getJSONObject("preferences");
                if (token.isEmpty() || !request.getBoolean("consent")) {
                    throw new IllegalArgumentException("token and consent are needed");
                }
                devices.put(id, new Device(secret, token, session));
                answer.put("ok", true);
                return 200;
            }
            case "status": {
                boolean ready = known != null && !known.token.isEmpty();
                answer.put("ok", true).put("connected", known != null).put("deliveryReady", ready)
                        .put("needsRefresh", known != null && !ready);
                return 200;
            }
            case "unsubscribe":
                devices.remove(id);
                answer.put("ok", true);
                return 200;
            default:
                throw new IllegalArgumentException("unknown action");
        }
    }

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? args[0] : "stubs/push-backend.p12");
        System.out.println("push backend stand-in listening on https://127.0.0.1:443" + PATH);
    }
}
