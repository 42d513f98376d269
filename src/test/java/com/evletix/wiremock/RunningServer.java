/*
 * Shares one running program among the HTTP test classes through static state. A start guarded by
 * the port field, a copy of System.out into a buffer, and one reused client make up that state.
 * start must run before send, because port stays 0 until then and requests would go to port 0.
 */
package com.evletix.wiremock;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

/**
 * Starts the program once through {@link Main}, from the repository root on the shipped data/,
 * and sends it HTTP requests. Everything printed meanwhile is kept for the log checks.
 */
final class RunningServer {

    /**
     * Collects every byte written to System.out after start. Server threads write to it while
     * tests read it, so all access locks on the buffer itself.
     */
    private static final ByteArrayOutputStream OUTPUT = new ByteArrayOutputStream();
    /**
     * One client reused for all requests, fixed to HTTP/1.1.
     */
    private static final HttpClient CLIENT = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
    /**
     * 0 means not started. start sets it once to the port it picked.
     */
    private static int port;

    private RunningServer() {
    }

    static synchronized void start() throws Exception {
        // This check, together with synchronized, makes repeated calls from several test classes
        // start only one server.
        if (port != 0) {
            return;
        }
        PrintStream console = System.out;
        // Each byte goes both to the buffer and to the original console, so output is still
        // visible while it is captured.
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                synchronized (OUTPUT) {
                    OUTPUT.write(b);
                }
                console.write(b);
            }
        }, true));
        // Binding port 0 lets the system pick a free port. The socket is closed before Main runs,
        // so Main can bind that port itself.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Main.main(new String[]{String.valueOf(port)});
    }

    static int port() {
        return port;
    }

    static String output() {
        synchronized (OUTPUT) {
            // Returns a snapshot of everything captured so far, taken under the same lock as the
            // writes.
            return OUTPUT.toString();
        }
    }

    /**
     * headers are name, value pairs; a null body sends none.
     */
    static HttpResponse<String> send(String method, String path, String body, String... headers) throws Exception {
        // The path is appended straight after the port, so it must start with "/".
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + port + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        // Headers are read two at a time as name and value, so their count must be even.
        for (int i = 0; i < headers.length; i += 2) {
            request.header(headers[i], headers[i + 1]);
        }
        // Status codes are not checked here, so a 404 comes back as a normal response for the
        // caller to assert.
        return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }
}
