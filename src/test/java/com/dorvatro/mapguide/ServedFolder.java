/*
 * A JUnit rule that creates a fresh temporary folder before a test class and launches
 * StubContentServer on it as a separate process. It destroys that process afterwards and waits for
 * it to exit. Tests fill the folder through put, which places files under the base path given at
 * construction.
 */
package com.dorvatro.mapguide;

import com.dorvatro.mapguide.stubs.StubContentServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.rules.ExternalResource;

/** A folder that the stub content server serves for one test class, under the given path. */
final class ServedFolder extends ExternalResource {
    private final String base;
    private File folder;
    private Process server;

    ServedFolder(String base) {
        this.base = base;
    }

    @Override
    protected void before() throws Throwable {
        folder = Files.createTempDirectory("served").toFile();
        server = StubContentServer.launch(folder);
    }

    @Override
    protected void after() {
        server.destroy();
        try {
            // Waits for the server to exit, so it is gone before the next test class starts its
            // own.
            server.waitFor();
        } catch (InterruptedException stopped) {
            // Restores the interrupt flag that waitFor cleared, so the runner can still see the
            // interruption.
            Thread.currentThread().interrupt();
        }
    }

    void put(String path, byte[] bytes) throws Exception {
        // The base is joined directly to the path, so "catalogs/<hash>.json" becomes
        // content/panorama/v1/catalogs/<hash>.json, and mkdirs creates the missing folders.
        File file = new File(folder, base + path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
    }
}
