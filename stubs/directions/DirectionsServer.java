// Stands in for the Google Directions web service the map tab asks for a route.
package directions;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * An HTTP server on loopback answering GET /maps/api/directions/json?origin=lat,lng&amp;destination=
 * lat,lng&amp;mode=&amp;key= the way the service does: one route of one leg in two steps, first along
 * the meridian of the origin, then along the parallel of the destination, with encoded polylines
 * and the distance in metres and as text. Without a key it answers REQUEST_DENIED with an
 * error_message. Run alone: java stubs/directions/DirectionsServer.java [port].
 */
public class DirectionsServer {
    private static final String PATH = "/maps/api/directions/json";
    private final HttpServer mServer;

    public DirectionsServer(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext(PATH, this::handle);
        mServer.start();
    }

    /** The address to give the app as the Directions service's. */
    public String getUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + PATH;
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        String body;
        if (query.getOrDefault("key", "").isEmpty()) {
            body = "{\"error_message\":\"The provided API key is invalid.\",\"routes\":[],\"status\":\"REQUEST_DENIED\"}";
        } else {
            double[] from = point(query.get("origin"));
            double[] to = point(query.get("destination"));
            double[] corner = {to[0], from[1]};
            int first = distance(from, corner);
            int second = distance(corner, to);
            body = "{\"routes\":[{\"overview_polyline\":{\"points\":\"" + encode(from, corner, to) + "\"},"
                    + "\"legs\":[{\"distance\":" + distance(first + second) + ",\"steps\":["
                    + step(from, corner, first) + "," + step(corner, to, second) + "]}]}],\"status\":\"OK\"}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static double[] point(String text) {
        String[] parts = text.split(",");
        return new double[]{Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())};
    }

    private static String step(double[] from, double[] to, int metres) {
        return "{\"distance\":" + distance(metres) + ",\"start_location\":" + location(from)
                + ",\"end_location\":" + location(to) + ",\"polyline\":{\"points\":\"" + encode(from, to) + "\"}}";
    }

    private static String location(double[] p) {
        return "{\"lat\":" + p[0] + ",\"lng\":" + p[1] + "}";
    }

    private static String distance(int metres) {
        String text = metres < 1000 ? metres + " m" : String.format(java.util.Locale.US, "%.1f km", metres / 1000.0);
        return "{\"text\":\"" + text + "\",\"value\":" + metres + "}";
    }

    /** Great-circle distance in whole metres. */
    private static int distance(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]);
        double dLng = Math.toRadians(b[1] - a[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLng / 2), 2);
        return (int) Math.round(2 * 6371000 * Math.asin(Math.sqrt(h)));
    }

    /** The encoded polyline format: deltas in 1e-5 degrees, zig-zag signed, 5-bit chunks plus 63. */
    private static String encode(double[]... points) {
        StringBuilder out = new StringBuilder();
        long lastLat = 0, lastLng = 0;
        for (double[] p : points) {
            long lat = Math.round(p[0] * 1e5), lng = Math.round(p[1] * 1e5);
            chunks(out, lat - lastLat);
            chunks(out, lng - lastLng);
            lastLat = lat;
            lastLng = lng;
        }
        return out.toString().replace("\\", "\\\\");
    }

    private static void chunks(StringBuilder out, long value) {
        long v = value < 0 ? ~(value << 1) : value << 1;
        while (v >= 0x20) {
            out.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        out.append((char) (v + 63));
    }

    public static void main(String[] args) throws IOException {
        DirectionsServer server = new DirectionsServer(args.length > 0 ? Integer.parseInt(args[0]) : 8481);
        System.out.println(server.getUrl());
    }
}
