/*
 * Runs an HTTP server on localhost at the port of the app's api_url setting, replying to each path
 * with the bytes stored for it in answers, else 404. Tests call start, then answer, then stop.
 */
package com.calteto.m74ef9271d;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Serves the station's API at the settings' address with what a test puts in answers. */
class TestStation {
    static final Map<String, byte[]> answers = new ConcurrentHashMap<>();
    static String base;
    private static HttpServer server;

    static void start() throws IOException {
        base = AppStart.app().getString(R.string.api_url);
        answers.clear();
        // Only the URL's port is used; a URL without an explicit port gives -1, which
        // InetSocketAddress rejects.
        server = HttpServer.create(new InetSocketAddress("localhost", URI.create(base).getPort()), 0);
        server.createContext("/", exchange -> {
            // Lookup uses the path alone, so a query string is ignored.
            byte[] body = answers.get(exchange.getRequestURI().getPath());
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
    }

    static void answer(String path, String body) {
        answers.put(path, body.getBytes(StandardCharsets.UTF_8));
    }

    static void stop() {
        server.stop(0);
    }
}
