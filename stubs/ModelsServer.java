// Stand-in for an OpenAI-compatible AI provider's model list (GET <base>/models), for trying
// the watch's config page and for its tests without a real provider account.
// Run: java stubs/ModelsServer.java 8790 KEY=model1,model2 [KEY2=...]
// Then use the base URL http://127.0.0.1:8790/v1 with API key KEY.

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class ModelsServer {
    public static void main(String[] args) throws Exception {
        Map<String, String[]> models = new HashMap<>();
        for (int i = 1; i < args.length; i++) {
            int e = args[i].indexOf('=');
            models.put(args[i].substring(0, e), args[i].substring(e + 1).split(","));
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", ex -> {
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            String[] ids = auth != null && auth.startsWith("Bearer ") ? models.get(auth.substring(7)) : null;
            int code = 200;
            StringBuilder body = new StringBuilder();
            if (!"GET".equals(ex.getRequestMethod()) || !ex.getRequestURI().getPath().endsWith("/models")) {
                code = 404;
                body.append("{\"error\":{\"message\":\"not found\"}}");
            } else if (ids == null) {
                code = 401;
                body.append("{\"error\":{\"message\":\"invalid api key\"}}");
            } else {
                body.append("{\"data\":[");
                for (int i = 0; i < ids.length; i++) {
                    body.append(i > 0 ? "," : "").append("{\"id\":\"").append(ids[i]).append("\"}");
                }
                body.append("]}");
            }
            byte[] b = body.toString().getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json");
            ex.sendResponseHeaders(code, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        server.start();
    }
}
