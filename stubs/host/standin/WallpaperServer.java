// Stand-in for the app's wallpaper server and its three image hosts (DO, IG, FL), which can't be had
// here. Plain JDK: com.sun.net.httpserver for HTTP, javax.imageio for the JPEGs. Its data is
// wallpapers.tsv beside this file. Start it on this machine with
//   java -cp target/test-classes standin.WallpaperServer 8080
// (after `mvn test-compile`); the app's HttpLinks points at http://localhost:8080/ unless the
// system property "wallpapers.server" says otherwise.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;

/**
 * Serves wallpaper lists, generated JPEGs and like or download counts over HTTP on the loopback
 * address, from rows that reset reads out of the tab-separated data file. reset fills the
 * wallpaper list and two maps of image paths, one for thumbnails and one for full sizes, which
 * handle uses to recognise image requests. handle logs each request, then, under the instance
 * lock, bumps the count for a POST to like or download and answers OK. It serves an image path
 * with a JPEG from jpeg, and new, popular, random, favourites or category with JSON from json.
 * Anything else, including a POST naming an unknown id, gets a 404 with no body.
 */
public class WallpaperServer {

    public static final String DATA = "stubs/host/standin/wallpapers.tsv";

    static class Wallpaper {
        String id, category, host, link, thumb, dimensions;
        int likes, downloads, order;
    }

    private final HttpServer server;
    private final List<Wallpaper> wallpapers = new ArrayList<>();
    /** Image path under the server (e.g. "ig/Xk3p9Qam.jpg") to its wallpaper, thumbnails and full sizes apart. */
    private final Map<String, Wallpaper> thumbs = new HashMap<>(), fulls = new HashMap<>();
    /** Every request as "METHOD /path?query", oldest first. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    public WallpaperServer(int port) throws IOException {
        reset();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public String address() {
        return "http://localhost:" + server.getAddress().getPort() + "/";
    }

    /** Reloads the data file, so counts and orders start again, and forgets the requests. */
    public synchronized void reset() throws IOException {
        wallpapers.clear();
        thumbs.clear();
        fulls.clear();
        for (String line : Files.readAllLines(Paths.get(DATA), StandardCharsets.UTF_8)) {
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] f = line.split("\t");
            Wallpaper w = new Wallpaper();
            w.id = f[0]; w.category = f[1]; w.host = f[2]; w.link = f[3]; w.thumb = f[4]; w.dimensions = f[5];
            w.likes = Integer.parseInt(f[6]);
            w.downloads = Integer.parseInt(f[7]);
            w.order = wallpapers.size();
            wallpapers.add(w);
            thumbs.put(imagePath(w, w.thumb, "_Thumb_"), w);
            fulls.put(imagePath(w, w.link, "_Wallpaper_"), w);
        }
        requests.clear();
    }

    /** The path each host code gives an image, as the app's adapters and viewer build it. */
    static String imagePath(Wallpaper w, String name, String doKind) {
        switch (w.host) {
            case "DO":
                String folder = w.category.replace(" ", "_");
                return "do/" + folder + "/Thumbs/" + folder + doKind + name + ".jpg";
            case "IG":
                return "ig/" + name + ".jpg";
            default:
                return "fl/" + name + "_o_d.jpg";
        }
    }

    public synchronized int likes(String id) {
        return find(id).likes;
    }

    public synchronized int downloads(String id) {
        return find(id).downloads;
    }

    private Wallpaper find(String id) {
        for (Wallpaper w : wallpapers) if (w.id.equals(id)) return w;
        return null;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        String query = exchange.getRequestURI().getRawQuery();
        requests.add(exchange.getRequestMethod() + " /" + path + (query == null ? "" : "?" + query));
        Map<String, String> params = form(query);
        byte[] body = null;
        String type = "application/json";
        synchronized (this) {
            if (exchange.getRequestMethod().equals("POST")) {
                params.putAll(form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
                Wallpaper w = find(params.getOrDefault("id", ""));
                if (w != null && (path.equals("like") || path.equals("download"))) {
                    if (path.equals("like")) w.likes++; else w.downloads++;
                    body = "OK".getBytes(StandardCharsets.UTF_8);
                    type = "text/plain";
                }
            } else if (thumbs.containsKey(path) || fulls.containsKey(path)) {
                boolean full = fulls.containsKey(path);
                body = jpeg(full ? fulls.get(path) : thumbs.get(path), full);
                type = "image/jpeg";
            } else {
                List<Wallpaper> list = new ArrayList<>(wallpapers);
                Comparator<Wallpaper> newest = Comparator.comparingInt(w -> -w.order);
                list.sort(newest);
                switch (path) {
                    case "new":
                        break;
                    case "popular":
                        list.sort(Comparator.<Wallpaper>comparingInt(w -> -w.likes).thenComparing(newest));
                        break;
                    case "random":
                        Collections.shuffle(list);
                        break;
                    case "favourites":
                        List<String> ids = Arrays.asList(params.getOrDefault("fav_ids", "").split(","));
                        list.removeIf(w -> !ids.contains(w.id));
                        break;
                    case "category":
                        list.removeIf(w -> !w.category.equals(params.get("category")));
                        break;
                    default:
                        list = null;
                }
                if (list != null) body = json(list).getBytes(StandardCharsets.UTF_8);
            }
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> form(String text) {
        Map<String, String> values = new HashMap<>();
        if (text == null) return values;
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) continue;
            String[] kv = pair.split("=", 2);
            values.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return values;
    }

    private static String json(List<Wallpaper> list) {
        StringBuilder out = new StringBuilder("[");
        for (Wallpaper w : list) {
            if (out.length() > 1) out.append(',');
            out.append("{\"id\":").append(quote(w.id)).append(",\"cat\":").append(quote(w.category))
                    .append(",\"host\":").append(quote(w.host)).append(",\"link\":").append(quote(w.link))
                    .append(",\"thumb\":").append(quote(w.thumb)).append(",\"dim\":").append(quote(w.dimensions))
                    .append('}');
        }
        return out.append(']').toString();
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /** A JPEG of the wallpaper's own colour: full size at its dimensions, or a 180-pixel-wide thumbnail. */
    static byte[] jpeg(Wallpaper w, boolean full) throws IOException {
        String[] size = w.dimensions.split("x");
        int width = Integer.parseInt(size[0].replaceAll("[^\\d]", ""));
        int height = Integer.parseInt(size[1].replaceAll("[^\\d]", ""));
        if (!full) {
            height = height * 180 / width;
            width = 180;
        }
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        Color colour = Color.getHSBColor((w.order * 0.27f) % 1f, 0.55f, 0.85f);
        g.setColor(colour);
        g.fillRect(0, 0, width, height);
        g.setColor(colour.brighter());
        g.fillOval(width / 4, height / 2 - width / 4, width / 2, width / 2);
        g.dispose();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", bytes);
        return bytes.toByteArray();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        WallpaperServer server = new WallpaperServer(Integer.parseInt(args[0]));
        System.out.println("Stand-in wallpaper server at " + server.address());
    }
}
