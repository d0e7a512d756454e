/*
 * Stand-in for the app's update address, for runs and tests without the internet. Every request
 * is answered with the document that UpdateCheck reads, {"version": ..., "url": ...}, for the
 * version and download address the server is started with.
 *
 * Start: java stubs/src/stubs/UpdateStub.java <version> <download-url> [port]
 *        (port 8082 by default, on 127.0.0.1; the app's update setting is then
 *        http://127.0.0.1:8082/latest.json)
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public final class UpdateStub {
    private UpdateStub() {}

    /** Starts the server on 127.0.0.1; port 0 takes a free one. */
    public static HttpServer start(int port, String version, String url) throws IOException {
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        byte[] body = ("{\"version\":\"" + version + "\",\"url\":\"" + url + "\"}").getBytes(StandardCharsets.UTF_8);
        s.createContext("/", ex -> {
            ex.getResponseHeaders().set("Content-Type", "application/json");
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) { out.write(body); }
        });
        s.start();
        return s;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 2 ? Integer.parseInt(args[2]) : 8082;
        start(port, args[0], args[1]);
        System.out.println("Update stand-in on http://127.0.0.1:" + port + "/latest.json");
    }
}
