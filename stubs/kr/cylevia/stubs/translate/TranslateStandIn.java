/*
 * Stand-in for the Google Cloud Translation API v2 (https://www.googleapis.com/language/translate/v2),
 * which TranslationTask calls. No served package translates Korean here, so this answers Translate's
 * JSON shape with a plain, reversible marking computed from each q and the language pair:
 * "[target] " + q, HTML-escaped as the real service returns it. It translates nothing.
 * TranslationTask.baseUrl is pointed at the URL start() returns (main() prints it). No key is checked.
 */
package kr.cylevia.stubs.translate;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class TranslateStandIn {
    private static HttpServer server;

    /** Starts the server on 127.0.0.1 (port 0: any free port) and returns the base URL for TranslationTask.baseUrl. */
    public static synchronized String start(int port) throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
            server.createContext("/language/translate/v2", TranslateStandIn::handle);
            server.start();
        }
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/language/translate/v2";
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /** The marking given to one q translated into target. */
    public static String translate(String q, String target) {
        return "[" + target + "] " + q;
    }

    static void handle(HttpExchange exchange) throws IOException {
        // Parameters come in the query string (GET) or a form body (POST), as the real API takes.
        String params = exchange.getRequestURI().getRawQuery();
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        if (!body.isEmpty())
            params = (params == null ? "" : params + "&") + body;
        List<String> qs = new ArrayList<>();
        String target = null;
        for (String pair : (params == null ? "" : params).split("&")) {
            int eq = pair.indexOf('=');
            if (eq < 0) continue;
            String name = pair.substring(0, eq);
            String value = URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
            if (name.equals("q")) qs.add(value);
            else if (name.equals("target")) target = value;
        }
        int status;
        StringBuilder json = new StringBuilder();
        if (target == null || target.isEmpty() || qs.isEmpty()) {
            status = 400;
            json.append("{\"error\":{\"code\":400,\"message\":\"Missing target or q\"}}");
        } else {
            status = 200;
            json.append("{\"data\":{\"translations\":[");
            for (int i = 0; i < qs.size(); i++) {
                if (i > 0) json.append(',');
                json.append("{\"translatedText\":\"").append(jsonEscape(htmlEscape(translate(qs.get(i), target)))).append("\"}");
            }
            json.append("]}}");
        }
        byte[] out = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n);
        return buf.toByteArray();
    }

    static String htmlEscape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }

    static String jsonEscape(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.toString();
    }
}
