package lb.moregame;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The tests' download server on 127.0.0.1: /app.apk is a file of some hundred KB, served whole
 * or from a Range's first byte; any other path is 404. After hold(), each response stops after
 * its first half until release().
 */
class ApkServer {
    /**
     * 300 * 1024 = 307200 bytes, so a download takes long enough to be seen midway.
     */
    final byte[] apk = new byte[300 * 1024];
    private final HttpServer server;
    /**
     * A latch already at zero makes await return at once, so nothing is held until hold();
     * volatile so the handler threads see each new latch.
     */
    private volatile CountDownLatch held = new CountDownLatch(0);

    ApkServer() throws IOException {
        // Seed 1 gives the same bytes on every run.
        new Random(1).nextBytes(apk);
        // Port 0 takes any free port; url() reads the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    void hold() {
        held = new CountDownLatch(1);
    }

    void release() {
        held.countDown();
    }

    void stop() {
        // Releases held responses first, so their handler threads can finish.
        release();
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestURI().getPath().equals("/app.apk")) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        String range = exchange.getRequestHeaders().getFirst("Range");
        // Keeps only the digits, so bytes=1000- reads as 1000.
        int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
        // Sends the remaining length: from 1000 that is 307200 - 1000 = 306200 bytes, with 206.
        exchange.sendResponseHeaders(range == null ? 200 : 206, apk.length - from);
        // From 1000 the first part ends at 1000 + 306200 / 2 = 154100.
        int half = from + (apk.length - from) / 2;
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(apk, from, half - from);
            out.flush();
            // Waits at most 10 s, then sends the rest even if never released.
            held.await(10, TimeUnit.SECONDS);
            out.write(apk, half, apk.length - half);
        } catch (InterruptedException | IOException e) {
            // the client went away
        }
    }

    /** Lets the download threads work and the main looper run what they post, until done. */
    static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds of 10 ms, about 5 s: the sleep lets download threads work, the idle
        // runs what they post to the main looper.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        assertTrue(done.getAsBoolean());
    }
}
