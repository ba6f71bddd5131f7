/*
 * Helpers for tests that drive Robolectric's paused main looper, start activities from the intents
 * its shadows record, read what a WebView shadow holds, and run a small HTTP site. startHome and
 * startNext set an activity up and then idle the looper, so posted work has run before the test
 * goes on. Site starts an HttpServer on a free loopback port and puts its base URL in the
 * lanlevia.host system property until stop clears it. Answers are looked up by path when each
 * request arrives. Requests are recorded from the server's threads, so the shared lists and maps
 * are concurrent ones.
 */
package vn.lanlevia.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import vn.lanlevia.android.ui.ActivityHome;
import vn.lanlevia.android.ui.BWebAppBridge;

/** What the tests share: the looper, starting activities as Android does, and a local site. */
public final class TestSupport {

    /** Runs what the paused main looper holds. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits up to 10 s for work on other threads, running the main looper meanwhile. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // The deadline is wall-clock time, so a condition that never becomes true fails after
        // about 10 s instead of hanging the test.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
            // Idling after each sleep runs callbacks that other threads posted to the main looper,
            // which the condition may be waiting on.
            idle();
        }
    }

    public static ActivityHome startHome() {
        // setup() takes the activity through create, start and resume; the idle then runs whatever
        // those steps posted.
        ActivityHome home = Robolectric.buildActivity(ActivityHome.class).setup().get();
        idle();
        return home;
    }

    /** Starts the activity that the given one asked Android to start, as Android would. */
    public static <T extends Activity> ActivityController<T> startNext(Activity from, Class<T> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null || !expected.getName().equals(next.getComponent().getClassName())) {
            throw new AssertionError("expected " + expected.getSimpleName() + " to start, got " + next);
        }
        // Building with the recorded intent passes its extras and data to the new activity, as a
        // real start would.
        ActivityController<T> controller = Robolectric.buildActivity(expected, next).setup();
        idle();
        return controller;
    }

    /** The bridge that the page's container added to its WebView. */
    public static BWebAppBridge bridge(WebView webView) {
        // The cast assumes the object registered under this name is a BWebAppBridge; null comes
        // back if nothing was registered under it.
        return (BWebAppBridge) shadowOf(webView).getJavascriptInterface("MobileAppBridge");
    }

    /** The last URL (or javascript: call) that the WebView was given. */
    public static String lastLoaded(WebView webView) {
        return shadowOf(webView).getLastLoadedUrl();
    }

    /** The site on 127.0.0.1: answers each path as told and records every request. */
    public static class Site {
        public final HttpServer server;
        public final List<String> requests = new CopyOnWriteArrayList<>();
        public final Map<String, String> headers = new ConcurrentHashMap<>();
        public final Map<String, byte[]> bodies = new ConcurrentHashMap<>();
        private final Map<String, byte[]> answers = new ConcurrentHashMap<>();

        public Site() throws Exception {
            // Port 0 lets the system pick a free port, which url() reads back from the bound
            // address.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", this::handle);
            server.start();
            System.setProperty("lanlevia.host", url("/"));
        }

        public String url(String path) {
            return "http://127.0.0.1:" + server.getAddress().getPort() + path;
        }

        public Site answer(String path, String body) {
            answers.put(path, body.getBytes());
            return this;
        }

        public Site answer(String path, byte[] body) {
            answers.put(path, body);
            return this;
        }

        private void handle(HttpExchange exchange) throws java.io.IOException {
            String path = exchange.getRequestURI().getPath();
            String request = exchange.getRequestMethod() + " " + exchange.getRequestURI();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                in.transferTo(body);
            }
            // Keyed by path only, so a later request to the same path replaces the earlier body.
            bodies.put(path, body.toByteArray());
            // Keys are path plus the lower-cased header name, for example "/api accept"; repeated
            // values are joined with ";".
            exchange.getRequestHeaders().forEach((k, v) -> headers.put(path + " " + k.toLowerCase(), String.join(";", v)));
            // ISO-8859-1 turns each byte into one char, so any body can be shown, for example
            // "POST /login?x=1 a=b".
            requests.add(body.size() == 0 ? request : request + " " + body.toString("ISO-8859-1"));
            byte[] answer = answers.getOrDefault(path, "not found".getBytes());
            // A length of -1 sends no body, so an empty answer gives a 200 with nothing in it;
            // unknown paths get 404 and "not found".
            exchange.sendResponseHeaders(answers.containsKey(path) ? 200 : 404, answer.length == 0 ? -1 : answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        }

        public void stop() {
            server.stop(0);
            System.clearProperty("lanlevia.host");
        }
    }
}
