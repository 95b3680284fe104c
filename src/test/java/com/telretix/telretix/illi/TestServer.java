/*
 * Serves three paths from one HttpServer on a free local port, and every handler goes through
 * send. send counts requests, records the Accept header and writes SONG in two halves. For
 * /slow.mp3 it waits on the release latch between the halves. stop counts the latch down before
 * shutting the server, so a held handler can finish.
 */
package com.telretix.telretix.illi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * An HTTP server on 127.0.0.1 for the tests: /song.mp3 is audio, /page.html is HTML, /slow.mp3
 * sends its first half and the rest only once release is called; any other path is a 404.
 */
class TestServer {
    static final byte[] SONG = new byte[20000];

    static {
        // The byte cast wraps, so the values cycle through 0 to 127 and then -128 to -1, which
        // lets a misplaced chunk change the content.
        for (int i = 0; i < SONG.length; i++)
            SONG[i] = (byte) i;
    }

    final HttpServer server;
    final AtomicInteger requests = new AtomicInteger();
    final CountDownLatch release = new CountDownLatch(1);
    volatile String lastAccept;

    TestServer() throws IOException {
        // Port 0 asks the system for a free port; url reads the chosen one back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", exchange -> send(exchange, "audio/mpeg", false));
        server.createContext("/page.html", exchange -> send(exchange, "text/html; charset=utf-8", false));
        server.createContext("/slow.mp3", exchange -> send(exchange, "audio/mpeg", true));
        server.start();
    }

    private void send(HttpExchange exchange, String type, boolean slow) throws IOException {
        requests.incrementAndGet();
        lastAccept = exchange.getRequestHeaders().getFirst("Accept");
        exchange.getResponseHeaders().set("Content-Type", type);
        // Every path announces a Content-Length of 20000.
        exchange.sendResponseHeaders(200, SONG.length);
        try (OutputStream out = exchange.getResponseBody()) {
            // Sends the first 10000 bytes and flushes them, so the client sees progress while
            // /slow.mp3 waits.
            out.write(SONG, 0, SONG.length / 2);
            out.flush();
            if (slow)
                release.await(20, TimeUnit.SECONDS);
            out.write(SONG, SONG.length / 2, SONG.length - SONG.length / 2);
        } catch (InterruptedException e) {
            // The handler may throw only IOException, so an interrupt is wrapped in one.
            throw new IOException(e);
        }
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    void stop() {
        // Frees any handler still waiting on release before the server stops.
        release.countDown();
        server.stop(0);
    }
}
