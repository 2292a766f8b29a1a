// Stand-in for the station's API server, which can't be had here. Not compiled into the app.
// Run: java stubs/RadioStation.java stubs/station SECONDS
// It airs the folder's playlist.txt in turn, each track for SECONDS, on localhost at the port of
// the app's settings (res/values/settings.xml). A playlist line is "Artist - Title", optionally
// followed by "|image" naming an artwork file of the folder.
//   /NowPlaying  {"current_track":{"title":…,"artwork_url_large":…}}, the track on air now
//   /History     {"tracks":[{"title":…,"artwork_url":…},…]}, the tracks aired before it, newest first
//   /NAME        the folder's file NAME (artwork, the logo)

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

public class RadioStation {
    static final int PORT = 8474;
    static final String BASE = "http://localhost:" + PORT + "/";

    public static void main(String[] args) throws IOException {
        Path folder = Paths.get(args[0]).toAbsolutePath().normalize();
        long seconds = Long.parseLong(args[1]);
        List<String> playlist = Files.readAllLines(folder.resolve("playlist.txt"), StandardCharsets.UTF_8);
        playlist.removeIf(line -> line.trim().isEmpty());
        long start = System.currentTimeMillis();

        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
        server.createContext("/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring(1);
            int onAir = (int) ((System.currentTimeMillis() - start) / 1000 / seconds % playlist.size());
            if (name.equals("NowPlaying")) {
                send(exchange, "application/json", ("{\"current_track\":"
                        + track(playlist.get(onAir), "artwork_url_large") + "}").getBytes(StandardCharsets.UTF_8));
            } else if (name.equals("History")) {
                StringBuilder tracks = new StringBuilder();
                for (int back = 1; back < playlist.size(); back++) {
                    String line = playlist.get(Math.floorMod(onAir - back, playlist.size()));
                    tracks.append(back > 1 ? "," : "").append(track(line, "artwork_url"));
                }
                send(exchange, "application/json", ("{\"tracks\":[" + tracks + "]}").getBytes(StandardCharsets.UTF_8));
            } else {
                Path file = folder.resolve(name).normalize();
                if (file.startsWith(folder) && Files.isRegularFile(file)) {
                    send(exchange, Files.probeContentType(file), Files.readAllBytes(file));
                } else {
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                }
            }
        });
        server.start();
        System.out.println("Station on " + BASE + ", " + playlist.size() + " tracks, " + seconds + " s each");
    }

    static String track(String line, String artworkKey) {
        String[] parts = line.split("\\|", 2);
        String artwork = parts.length > 1 ? BASE + parts[1].trim() : "";
        return "{\"title\":" + quote(parts[0].trim()) + ",\"" + artworkKey + "\":" + quote(artwork) + "}";
    }

    static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
