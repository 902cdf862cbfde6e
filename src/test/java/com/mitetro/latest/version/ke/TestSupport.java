package com.mitetro.latest.version.ke;

import static org.junit.Assert.fail;

import androidx.core.content.FileProvider;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Shared by the tests: waiting for work posted back from other threads, a local HTTP server, and
 * FileProvider's static cache, which outlives Robolectric's per-test storage folders.
 */
final class TestSupport {

    private TestSupport() {
    }

    /**
     * Runs the main looper until the condition holds; fails after 20 s.
     */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) fail("condition not met within 20 s");
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
    }

    /**
     * An HTTP server on 127.0.0.1 with a handler per path; stop it with stop(0).
     */
    static HttpServer serve(Map<String, HttpHandler> handlers) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        handlers.forEach(server::createContext);
        server.start();
        return server;
    }

    /**
     * Serves each path's body (404 for any other path) and records each path's request headers.
     */
    static HttpServer serveBodies(Map<String, byte[]> bodies, Map<String, Headers> seen) throws Exception {
        return serve(Map.of("/", ex -> {
            String path = ex.getRequestURI().getPath();
            seen.put(path, ex.getRequestHeaders());
            byte[] body = bodies.get(path);
            ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) ex.getResponseBody().write(body);
            ex.close();
        }));
    }

    static String baseUrl(HttpServer server) {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    static void resetFileProviderCache() throws Exception {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }
}
