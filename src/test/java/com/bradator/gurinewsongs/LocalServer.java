/*
 * Serves fixed bodies over HTTP on the loopback address at a port the system picks: put stores a
 * UTF-8 body at a path, types may set its Content-Type, and url builds the address to request. A
 * path with no stored body falls back to a file under stubs/content, typed by its extension;
 * otherwise the reply is 404 with no body.
 */
package com.bradator.gurinewsongs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;

/** An HTTP server on 127.0.0.1 at an ephemeral port, serving the bodies the test puts at paths. */
final class LocalServer implements AutoCloseable {

    final Map<String, byte[]> bodies = new HashMap<>();
    final Map<String, String> types = new HashMap<>();
    private final HttpServer server;

    LocalServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = bodies.get(path);
            String type = types.get(path);
            // Else the content server's stand-in files, as README serves them.
            java.io.File file = new java.io.File("stubs/content" + path);
            // containsKey keeps an explicit entry, even one with a null body, from falling back to
            // the file.
            if (body == null && !bodies.containsKey(path) && file.isFile()) {
                body = java.nio.file.Files.readAllBytes(file.toPath());
                type = path.endsWith(".wav") ? "audio/wav" : path.endsWith(".m3u") ? "audio/x-mpegurl" : "text/html";
            }
            exchange.getResponseHeaders().add("Content-Type", type != null ? type : "application/octet-stream");
            // A length of -1 tells HttpServer that no body follows; a 200 reply sends the exact
            // length.
            exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) out.write(body);
            }
        });
        server.start();
    }

    LocalServer put(String path, String body) {
        bodies.put(path, body.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        return this;
    }

    String url(String path) {
        // The port is the one the system assigned at bind time, read back from the server.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        // A delay of 0 stops at once, without waiting for open exchanges to finish.
        server.stop(0);
    }
}
