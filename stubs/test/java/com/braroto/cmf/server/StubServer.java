/*
 * Stand-in for the SDK's server (plug-in files, upgrade info, statistics, log and crash uploads):
 * a small file server on the JDK's HTTP server. GET serves files from its data folder; POST stores
 * each body, with its query, under its output folder and answers 200.
 */
package com.braroto.cmf.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

public class StubServer {

    private final HttpServer mServer;
    private final File mDataDir;
    private final File mOutDir;
    private final AtomicInteger mSequence = new AtomicInteger();

    public StubServer(int port, File dataDir, File outDir) throws IOException {
        mDataDir = dataDir;
        mOutDir = outDir;
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        byte[] answer = new byte[0];
        int code = 200;
        if ("POST".equals(exchange.getRequestMethod())) {
            // POST /report -> <out>/report/<n>.body and <n>.query
            File dir = new File(mOutDir, path.substring(1).replace('/', '_'));
            dir.mkdirs();
            int n = mSequence.incrementAndGet();
            Files.write(new File(dir, n + ".body").toPath(), exchange.getRequestBody().readAllBytes());
            Files.write(new File(dir, n + ".query").toPath(),
                    (query == null ? "" : query).getBytes(StandardCharsets.UTF_8));
        } else {
            File file = new File(mDataDir, path);
            if (file.isFile() && file.getCanonicalPath().startsWith(mDataDir.getCanonicalPath())) {
                answer = Files.readAllBytes(file.toPath());
            } else {
                code = 404;
            }
        }
        System.out.println("server: " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + code);
        exchange.sendResponseHeaders(code, answer.length == 0 ? -1 : answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    /**
     * Arguments: port (0 picks a free one), data folder, output folder.
     */
    public static void main(String[] args) throws IOException {
        StubServer server = new StubServer(Integer.parseInt(args[0]), new File(args[1]), new File(args[2]));
        System.out.println("server: listening on http://127.0.0.1:" + server.getPort());
    }
}
