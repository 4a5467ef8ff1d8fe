/*
 * Stand-in for the app's server (server.http of app.properties), which can't be had: only its
 * skins request, which InstallController.calculateSkins posts when apps install from apps.zip.
 * It answers POST <server.http>mobilityappskins (form fields dev.*, os.*, app.*, mobilityApps =
 * the text of apps.list) with a JSON object naming the "default" skin for each app id in that
 * list (ids separated by white space or commas).
 */
package standin.appserver;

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

public class SkinsServer {

    private final HttpServer server;

    /** Listens on this machine's loopback address; port 0 picks a free port. */
    public SkinsServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/mobilityappskins", this::skins);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void skins(HttpExchange exchange) throws IOException {
        String apps = null;
        if ("POST".equals(exchange.getRequestMethod())) {
            for (String field : read(exchange.getRequestBody()).split("&")) {
                int eq = field.indexOf('=');
                if (eq > 0 && "mobilityApps".equals(URLDecoder.decode(field.substring(0, eq), "UTF-8"))) {
                    apps = URLDecoder.decode(field.substring(eq + 1), "UTF-8");
                }
            }
        }
        if (apps == null) {
            reply(exchange, 400, "{}");
            return;
        }
        StringBuilder json = new StringBuilder("{");
        for (String app : apps.trim().split("[\\s,]+")) {
            if (!app.isEmpty()) {
                json.append(json.length() > 1 ? "," : "").append('"')
                        .append(app.replace("\\", "\\\\").replace("\"", "\\\"")).append("\":\"default\"");
            }
        }
        reply(exchange, 200, json.append('}').toString());
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
