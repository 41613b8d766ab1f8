package com.lorrario.lagukenanganakustik;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** Helpers for the tests: local broadcasts, the main looper and a local HTTP server. */
final class TestSupport {

    private TestSupport() {
    }

    /** A new LocalBroadcastManager for each test, so receivers of earlier tests hear nothing. */
    static void resetBroadcasts() {
        // Clearing this static field makes the next getInstance build a fresh manager. The name
        // must match the support library's private field.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    /** Records the local broadcasts of the given actions, in order. */
    static List<Intent> record(Context context, String... actions) {
        // Copy-on-write, so a test can iterate the list while receivers are still adding to it.
        final List<Intent> received = new CopyOnWriteArrayList<Intent>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) filter.addAction(action);
        // An intent that carries the default category matches only a filter that lists it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    static List<String> actions(List<Intent> intents) {
        List<String> actions = new ArrayList<String>();
        // Keeps the text after the last dot, so "a.b.DONE" gives "DONE". An action with no dot is
        // kept whole.
        for (Intent intent : intents) actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        return actions;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for work that ends on another thread. */
    static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        // Polls every 10 ms for at most 10 s, then fails the test.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            idle();
            if (condition.getAsBoolean()) return;
        }
        fail("timed out");
    }

    /** Holds a body half sent: arrived opens once the first half is out, release lets the rest go. */
    static final class Gate {
        final CountDownLatch arrived = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
    }

    /** An HTTP server on 127.0.0.1 that answers the path with the status, content type and body. */
    static HttpServer serve(String path, int status, String contentType, byte[] body) throws IOException {
        return serve(path, status, contentType, body, null);
    }

    static HttpServer serve(String path, int status, String contentType, byte[] body, Gate gate) throws IOException {
        // Port 0 lets the system pick a free port, and url reads it back.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().add("Content-Type", contentType);
            // A length of 0 makes HttpServer use chunked encoding, so an empty body is sent
            // chunked, not with a Content-Length.
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // Without a gate, half is 0 and the whole body goes in the second write. A gated
                // 11-byte body goes as 5 bytes, then 6.
                int half = gate != null ? body.length / 2 : 0;
                out.write(body, 0, half);
                // Flushing puts the first half on the wire before arrived opens.
                out.flush();
                if (gate != null) {
                    gate.arrived.countDown();
                    // If release stays shut for 10 s, the rest is sent anyway.
                    gate.release.await(10, TimeUnit.SECONDS);
                }
                out.write(body, half, body.length - half);
            } catch (InterruptedException e) {
                // The handler may throw only IOException.
                throw new IOException(e);
            }
        });
        server.start();
        return server;
    }

    static String url(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }
}
