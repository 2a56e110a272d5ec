// Stand-in for the licensing HTTP API that KeyAuth posts to; the real one can't be reached here.
// Start: java stubs/LicenceServer.java PORT   (then point KeyAuth at it: -Dkeyauth.url=http://127.0.0.1:PORT/)
// It reads KeyAuth's form fields. type=init answers success with a fresh session id that it
// remembers; type=license always refuses and says why. It knows no key, so no key passes.
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class LicenceServer {
    public static void main(String[] args) throws Exception {
        Set<String> sessions = ConcurrentHashMap.newKeySet();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            Map<String, String> form = new HashMap<>();
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                String[] kv = pair.split("=", 2);
                form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
            String body;
            if ("init".equals(form.get("type"))) {
                String sessionId = UUID.randomUUID().toString().replace("-", "");
                sessions.add(sessionId);
                body = "{\"success\":true,\"message\":\"Initialized\",\"sessionid\":\"" + sessionId + "\"}";
            } else {
                String why = !sessions.contains(form.get("sessionid")) ? "Invalid session id"
                        : "Unknown licence key '" + form.get("key") + "'";
                body = "{\"success\":false,\"message\":\"" + why.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}";
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(bytes);
            }
        });
        server.start();
        System.out.println("LicenceServer listening on 127.0.0.1:" + args[0]);
    }
}
