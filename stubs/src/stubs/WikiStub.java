/*
 * Stand-in for Wikipedia, for runs and tests without the internet. It answers the page summary
 * request /api/rest_v1/page/summary/{title} with the title and a lead image on this server, and
 * serves that image: a PNG made from the title asked for (its colours and shape from the title's
 * hash), so each title gets its own picture.
 *
 * Start: java stubs/src/stubs/WikiStub.java [port]    (port 8081 by default, on 127.0.0.1)
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import javax.imageio.ImageIO;

public final class WikiStub {
    private WikiStub() {}

    /** Starts the server on 127.0.0.1; port 0 takes a free one. */
    public static HttpServer start(int port) throws IOException {
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        String base = "http://127.0.0.1:" + s.getAddress().getPort();
        s.createContext("/api/rest_v1/page/summary/", ex -> {
            String title = ex.getRequestURI().getPath().substring("/api/rest_v1/page/summary/".length());
            String image = base + "/images/" + URLEncoder.encode(title, StandardCharsets.UTF_8) + ".png";
            String json = "{\"title\":\"" + title.replace("\\", "\\\\").replace("\"", "\\\"")
                    + "\",\"thumbnail\":{\"source\":\"" + image + "\",\"width\":320,\"height\":240}}";
            send(ex, "application/json", json.getBytes(StandardCharsets.UTF_8));
        });
        s.createContext("/images/", ex -> {
            String title = ex.getRequestURI().getPath().substring("/images/".length()).replaceAll("\\.png$", "");
            send(ex, "image/png", picture(title));
        });
        s.start();
        return s;
    }

    private static byte[] picture(String title) throws IOException {
        int h = title.hashCode();
        BufferedImage img = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.getHSBColor((h & 0xff) / 255f, 0.45f, 0.85f));
        g.fillRect(0, 0, 320, 240);
        g.setColor(Color.getHSBColor(((h >> 8) & 0xff) / 255f, 0.7f, 0.4f));
        int r = 60 + ((h >>> 16) & 0x3f);
        g.fillOval(160 - r, 120 - r, 2 * r, 2 * r);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8081;
        start(port);
        System.out.println("Wikipedia stand-in on http://127.0.0.1:" + port);
    }
}
