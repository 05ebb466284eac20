// Stand-in for the music search API (GET /v1/search, track and artist search), answering from a
// catalog file (stubs/catalog.txt: artist | track | album), matching names case-insensitively.
// Each image URL points back here, where a plain solid-colour PNG is made, its colour from the name.
// Run: java stubs/SearchApi.java 8001 [catalog]
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SearchApi {

    private static final Pattern QUERY = Pattern.compile("artist:(.*?)(?: track:(.*))?");
    private static final List<String[]> catalog = new ArrayList<>();
    private static String base;

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        base = "http://localhost:" + port;
        for (String line : Files.readAllLines(Path.of(args.length > 1 ? args[1] : "stubs/catalog.txt"))) {
            if (!line.isBlank() && !line.startsWith("#")) {
                catalog.add(line.trim().split("\\s*\\|\\s*"));
            }
        }

        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/v1/search", SearchApi::search);
        server.createContext("/image/", SearchApi::image);
        server.start();
    }

    /**
     * This stub checks no access token and answers 200 even without a query, where the public
     * search API rejects requests that lack a token.
     */
    private static void search(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        Matcher m = QUERY.matcher(params.getOrDefault("query", ""));
        String type = params.getOrDefault("type", "track");
        int limit = Integer.parseInt(params.getOrDefault("limit", "20"));

        // The query is matched once; one that names no artist finds nothing.
        boolean named = m.matches();
        String artist = named ? m.group(1).trim() : null;
        String track = named && m.group(2) != null ? m.group(2).trim() : null;

        List<String> items = new ArrayList<>();
        for (String[] entry : named ? catalog : List.<String[]>of()) {
            // Names must equal catalog entries, ignoring case, where the public search also ranks
            // partial and fuzzy matches. Artist search here also returns at most one item whatever
            // the limit.
            if (items.size() >= limit || !entry[0].equalsIgnoreCase(artist)) continue;
            if (type.equals("track") && (track == null || entry[1].equalsIgnoreCase(track))) {
                items.add("{\"name\":" + json(entry[1]) + ",\"artists\":[{\"name\":" + json(entry[0]) + "}],"
                        + "\"album\":{\"name\":" + json(entry[2]) + ",\"images\":[" + image("album", entry[2], 640) + "]}}");
            } else if (type.equals("artist") && items.isEmpty()) {
                items.add("{\"name\":" + json(entry[0]) + ",\"images\":[" + image("artist", entry[0], 320) + "]}");
            }
        }
        // total counts only the returned items here, while the public API reports all matches,
        // which can exceed the limit.
        String body = "{\"" + type + "s\":{\"items\":[" + String.join(",", items) + "],\"limit\":" + limit
                + ",\"total\":" + items.size() + "}}";
        reply(exchange, 200, "application/json", body.getBytes(StandardCharsets.UTF_8));
    }

    private static String image(String kind, String name, int size) {
        return "{\"url\":" + json(base + "/image/" + kind + "/" + size + "/"
                + URLEncoder.encode(name, StandardCharsets.UTF_8) + ".png") + ",\"height\":" + size + ",\"width\":" + size + "}";
    }

    // GET /image/{kind}/{size}/{name}.png: a square of one colour, taken from the name.
    private static void image(HttpExchange exchange) throws IOException {
        String[] parts = exchange.getRequestURI().getPath().split("/");
        int size = Integer.parseInt(parts[3]);
        BufferedImage picture = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        int colour = parts[4].hashCode() & 0xFFFFFF;
        for (int x = 0; x < size; x++) {
            for (int y = 0; y < size; y++) {
                picture.setRGB(x, y, colour);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(picture, "png", png);
        reply(exchange, 200, "image/png", png.toByteArray());
    }

    private static String json(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
