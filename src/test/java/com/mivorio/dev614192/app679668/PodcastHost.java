/*
 * Serves the files under stubs/podcast-host over HTTP on port 8089 of every local address, so
 * tests can reach a feed and its audio. start binds and starts the server and returns a handle
 * whose close stops it at once, which suits try-with-resources; a second start while one is
 * running fails to bind with an IOException.
 */
package com.mivorio.dev614192.app679668;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Test helper: the stand-in podcast and stream host (stubs/podcast-host) served on
 * http://localhost:8089 inside the JVM, as `python3 -m http.server 8089 --directory stubs/podcast-host`
 * serves it. Start it in a test and close it afterwards.
 */
final class PodcastHost implements AutoCloseable {

    static final int PORT = 8089;
    static final File FOLDER = new File("stubs/podcast-host");

    private final HttpServer server;

    private PodcastHost(HttpServer server) {
        this.server = server;
    }

    static PodcastHost start() throws IOException {
        // Backlog 0 leaves the queue length to the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(PORT), 0);
        // One handler at / takes every path; with no executor set, requests run on the thread
        // start creates.
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                File file = new File(FOLDER, path);
                // A path such as /episode1.wav maps to stubs/podcast-host/episode1.wav; anything
                // containing .. or not naming a regular file gets 404, and length -1 means no
                // body.
                if (path.contains("..") || !file.isFile()) {
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                    return;
                }
                byte[] body = Files.readAllBytes(file.toPath());
                String name = file.getName();
                // The content type goes by extension only: .xml as an RSS feed, .wav as audio,
                // anything else as HTML.
                exchange.getResponseHeaders().set("Content-Type", name.endsWith(".xml") ? "application/rss+xml"
                        : name.endsWith(".wav") ? "audio/wav" : "text/html");
                // Sending the exact length means the body needs no chunking; closing the stream
                // ends the exchange.
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        return new PodcastHost(server);
    }

    @Override
    public void close() {
        // Delay 0 stops at once without waiting for exchanges still in progress.
        server.stop(0);
    }
}
