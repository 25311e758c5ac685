/*
 * Stand-in for the two content servers, https://assets.example/content/v1/ and
 * https://content.example/content/panorama/v1/, which can't be had here: a small HTTPS file server
 * on 127.0.0.1:443 that serves one folder by path, with Content-Type from the extension and
 * Content-Length, and 404 for a missing file. The build's hosts file points both names at this
 * machine, and its key pair (SAN assets.example, content.example) is also the tests' trust store.
 * It runs in a JVM of its own, as the server would on its own machine: launch starts it there and
 * it stops when the process that launched it closes its input.
 */
package com.dorvatro.mapguide.stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubContentServer {
    private final HttpsServer server;

    public StubContentServer(File folder) throws Exception {
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            store.load(input, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        keys.init(store, password);
        SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
        context.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/", exchange -> {
            File file = new File(folder, exchange.getRequestURI().getPath());
            if (!"GET".equals(exchange.getRequestMethod()) || !file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                String name = file.getName();
                exchange.getResponseHeaders().set("Content-Type", name.endsWith(".json") ? "application/json"
                        : name.endsWith(".webp") ? "image/webp" : "application/octet-stream");
                exchange.sendResponseHeaders(200, file.length());
                try (OutputStream output = exchange.getResponseBody()) {
                    Files.copy(file.toPath(), output);
                }
            }
            exchange.close();
        });
        server.start();
    }

    public static void main(String[] args) throws Exception {
        StubContentServer server = new StubContentServer(new File(args[0]));
        System.out.println("listening");
        while (System.in.read() != -1) {
        }
        server.close();
    }

    /** Starts the server on folder in its own JVM, from the build's test classes, and returns once it listens. */
    public static Process launch(File folder) throws Exception {
        String store = System.getProperty("javax.net.ssl.trustStore");
        Process process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-Djavax.net.ssl.trustStore=" + store,
                "-Djavax.net.ssl.trustStorePassword=" + System.getProperty("javax.net.ssl.trustStorePassword"),
                "-cp", Paths.get("target", "test-classes").toString(),
                StubContentServer.class.getName(), folder.getPath()).redirectErrorStream(true).start();
        String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
        if (!"listening".equals(line)) throw new IllegalStateException("Stub content server: " + line);
        return process;
    }

    public void close() {
        server.stop(0);
    }
}
