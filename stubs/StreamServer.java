// Stand-in for the station's streaming server, an Icecast-style status page: serves
// GET /status.xsl with a "Current Song" row for the song now playing, and takes the song the way a
// source client gives it: GET /admin/metadata?mount=/airtime_128&mode=updinfo&song=Artist+-+Title
// Run: java stubs/StreamServer.java 8000
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class StreamServer {

    private static volatile String song;

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);

        server.createContext("/status.xsl", exchange -> {
            String current = song;
            String row = current == null ? "" : "<tr>\n<td>Current Song:</td>\n<td class=\"streamdata\">"
                    + current.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</td>\n</tr>\n";
            reply(exchange, 200, "text/html", "<html><body>\n<table>\n"
                    + "<tr>\n<td>Mount Point:</td>\n<td class=\"streamdata\">/airtime_128</td>\n</tr>\n"
                    + row + "</table>\n</body></html>\n");
        });

        // Icecast asks for admin credentials on this request and updates only the named mount.
        // This stub checks no credentials, ignores mount and mode, and reports success even when
        // no song is given.
        server.createContext("/admin/metadata", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            for (String pair : query == null ? new String[0] : query.split("&")) {
                if (pair.startsWith("song=")) {
                    song = URLDecoder.decode(pair.substring(5), StandardCharsets.UTF_8);
                }
            }
            reply(exchange, 200, "text/xml", "<?xml version=\"1.0\"?>\n<iceresponse><message>"
                    + "Metadata update successful</message><return>1</return></iceresponse>\n");
        });

        server.start();
    }

    // The connection is closed after each reply: the app reads an HTTP/1.0 answer to its end.
    private static void reply(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.getResponseHeaders().set("Connection", "close");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
