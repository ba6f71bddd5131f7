/*
 * Robolectric tests for features that depend on a network, each run against local servers. They
 * cover the WebSocket bridge (connect, deliver to resumed tab pages, send, replace, break) and the
 * video player activity (the app's user agent and cookies, posts to /app/video-log, one retry
 * after an error, the error dialog, a new intent). They also cover page performance and analytics
 * reports, and the application's uncaught exception handler. The site field is a fresh
 * TestSupport.Site for each test and is stopped in @After. Work done on other threads is waited
 * for with await, and posted main-looper work is run with idle.
 */
package vn.lanlevia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static vn.lanlevia.android.TestSupport.await;
import static vn.lanlevia.android.TestSupport.bridge;
import static vn.lanlevia.android.TestSupport.idle;
import static vn.lanlevia.android.TestSupport.lastLoaded;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import vn.lanlevia.android.ui.ActivityHome;
import vn.lanlevia.android.ui.ActivityVideoPlayer;

@RunWith(RobolectricTestRunner.class)
public class MediaTest {
    private final TestSupport.Site site = new TestSupport.Site();

    public MediaTest() throws Exception {
    }

    @After
    public void stopSite() {
        site.stop();
    }

    /** A WebSocket server on a free local port that records what it receives. */
    private static WebSocketServer webSocketServer(List<String> received) throws IOException {
        // Binds port 0 to let the system pick a free port, then closes that socket so the
        // WebSocket server can bind the same port on 127.0.0.1.
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        WebSocketServer server = new WebSocketServer(new InetSocketAddress("127.0.0.1", port)) {
            public void onOpen(WebSocket conn, ClientHandshake handshake) { }
            public void onClose(WebSocket conn, int code, String reason, boolean remote) { }
            // Only text messages are recorded; callers pass a CopyOnWriteArrayList because the
            // server calls this from its own threads while the test reads the list.
            public void onMessage(WebSocket conn, String message) { received.add(message); }
            public void onError(WebSocket conn, Exception ex) { }
            public void onStart() { }
        };
        server.start();
        return server;
    }

    @Test
    public void webSocketEventsReachTheResumedTabPagesAndPagesCanSend() throws Exception {
        List<String> received = new CopyOnWriteArrayList<>();
        WebSocketServer server = webSocketServer(received);
        int port = server.getPort();
        ActivityController<ActivityHome> controller = Robolectric.buildActivity(ActivityHome.class).setup();
        WebView first = controller.get().getViewHeader().mViewPageContainer.mWebView;
        // Opens the tab tagged 1, so two tab pages now exist and both can register for the socket.
        controller.get().findViewById(R.id.tab_bar).findViewWithTag(1).performClick();
        idle();
        WebView second = controller.get().getViewHeader().mViewPageContainer.mWebView;

        // The first connect is asynchronous, so the test waits until the page is told the socket
        // is live.
        bridge(first).executeCommand("websocket:ws://127.0.0.1:" + port + "/");
        await(() -> "javascript:BApp.onWebSocketLive();".equals(lastLoaded(first)));
        // A second page given the same URL is told at once that it is live, with no wait, so it
        // shares the open connection.
        bridge(second).executeCommand("websocket:ws://127.0.0.1:" + port + "/");
        assertEquals("javascript:BApp.onWebSocketLive();", lastLoaded(second));

        // A broadcast reaches both pages as Base64 text passed to onWebSocketMsg.
        server.broadcast("hello");
        await(() -> "javascript:BApp.onWebSocketMsg('aGVsbG8=');".equals(lastLoaded(first))
                && "javascript:BApp.onWebSocketMsg('aGVsbG8=');".equals(lastLoaded(second)));
        bridge(second).executeCommand("wsSend:ping");
        await(() -> received.contains("ping"));

        // While home is paused, messages are not passed to its pages: the sleep gives "quiet" time
        // to arrive, idle runs any posted work, and the first page still holds the earlier
        // message.
        controller.pause();
        server.broadcast("quiet");
        Thread.sleep(300);
        idle();
        assertEquals("javascript:BApp.onWebSocketMsg('aGVsbG8=');", lastLoaded(first));
        controller.resume();
        // After resume, stopping the server makes the bridge report onWebSocketBroken.
        server.stop();
        await(() -> "javascript:BApp.onWebSocketBroken();".equals(lastLoaded(first)));
    }

    @Test
    public void aNewWebSocketUrlReplacesTheOpenConnection() throws Exception {
        List<String> toB = new CopyOnWriteArrayList<>();
        WebSocketServer a = webSocketServer(new CopyOnWriteArrayList<>());
        WebSocketServer b = webSocketServer(toB);
        WebView web = TestSupport.startHome().getViewHeader().mViewPageContainer.mWebView;

        bridge(web).executeCommand("websocket:ws://127.0.0.1:" + a.getPort() + "/");
        await(() -> "javascript:BApp.onWebSocketLive();".equals(lastLoaded(web)));
        bridge(web).executeCommand("websocket:ws://127.0.0.1:" + b.getPort() + "/");
        // Connecting to b closes the connection to a, leaving a with no connections and b with
        // one.
        await(() -> a.getConnections().isEmpty() && b.getConnections().size() == 1);
        Thread.sleep(500);
        // Sends go over the new connection, so only b receives "after".
        bridge(web).executeCommand("wsSend:after");
        await(() -> toB.contains("after"));
        a.stop();
        b.stop();
    }

    @Test
    public void videoPlaysThroughTheAppsDataSourceLogsItsEventsAndRetriesOnce() throws Exception {
        // The player's requests are expected to carry this http.agent as their user-agent header.
        System.setProperty("http.agent", "LanleviaTest/1");
        // A playlist of two segments, 10.0 s and 5.5 s, so the logged duration is 15500 ms;
        // /app/video-log answers {} to the player's posts.
        site.answer("/v/live.m3u8", "#EXTM3U\n#EXTINF:10.0,\na.ts\n#EXTINF:5.5,\nb.ts\n").answer("/app/video-log", "{}");
        // A cookie for the site, which the stream requests must carry.
        CookieManager.getInstance().setCookie(site.url("/"), "sid=v1");
        ActivityHome home = TestSupport.startHome();

        // The "start" value reaches the player as the firstStartAt extra.
        bridge(home.getViewHeader().mViewPageContainer.mWebView).executeCommand("video:{\"url\":\"" + site.url("/v/live.m3u8") + "\",\"start\":9000}");
        ActivityController<ActivityVideoPlayer> controller = TestSupport.startNext(home, ActivityVideoPlayer.class);
        ActivityVideoPlayer player = controller.get();
        assertEquals(9000, player.getIntent().getIntExtra("firstStartAt", 0));
        // The site records each request as text; the wait ends when a log post carries "State:
        // READY" in its form-encoded form.
        await(() -> site.requests.stream().anyMatch(r -> r.contains("State%3A+READY")));

        // Site headers are keyed as "<path> <lower-case header name>".
        assertEquals("LanleviaTest/1", site.headers.get("/v/live.m3u8 user-agent"));
        assertTrue(site.headers.get("/v/live.m3u8 cookie").contains("sid=v1"));
        String ready = site.requests.stream().filter(r -> r.contains("State%3A+READY")).findFirst().get();
        // The READY post carries the 15500 ms duration, state=3 (ExoPlayer's STATE_READY), the
        // event name and the URL-encoded stream URL.
        assertTrue(ready, ready.startsWith("POST /app/video-log ") && ready.contains("duration=15500") && ready.contains("state=3")
                && ready.contains("event=onPlayerStateChanged") && ready.contains("streamUrl=" + java.net.URLEncoder.encode(site.url("/v/live.m3u8"), "UTF-8")));

        // The logged position is cut out with a regex and must be at least the requested 9000 ms
        // start.
        assertTrue(ready, Long.parseLong(ready.replaceAll(".*position=(\\d+).*", "$1")) >= 9000);

        // An error after the stream became ready makes the player request the playlist once more
        // and shows no error dialog.
        player.onPlayerError(new ExoPlaybackException(new IOException("segment lost")));
        await(() -> site.requests.stream().filter(r -> r.startsWith("GET /v/live.m3u8")).count() == 2);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // The private "player" field is read by reflection so the old player can be checked after
        // the new intent.
        Player first = ReflectionHelpers.getField(player, "player");
        // A new intent with another url puts the old player back to STATE_IDLE and loads the new
        // stream.
        controller.pause().newIntent(new Intent().putExtra("url", site.url("/v/next.m3u8"))).resume();
        assertEquals(Player.STATE_IDLE, first.getPlaybackState());
        await(() -> site.requests.stream().anyMatch(r -> r.startsWith("GET /v/next.m3u8")));
    }

    @Test
    public void streamThatFailsBeforeReadyShowsTheErrorDialog() throws Exception {
        ActivityHome home = TestSupport.startHome();
        // Loading a .m3u8 URL through the page container opens the player; the site has no answer
        // for this path, so the stream fails before becoming ready.
        home.getViewHeader().mViewPageContainer.requestLoadUrl(home.getViewHeader().mViewPageContainer.mWebView, site.url("/gone.m3u8"));
        ActivityVideoPlayer player = TestSupport.startNext(home, ActivityVideoPlayer.class).get();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(player.getString(R.string.dialog_video_error_title), shadowOf(dialog).getTitle().toString());
        // The error dialog's positive button finishes the player; the failure is also logged under
        // the "Crashlytics" tag.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(player.isFinishing());
        assertTrue(ShadowLog.getLogsForTag("Crashlytics").size() > 0);
    }

    @Test
    public void pagesReportScreenViewsEventsAndLoadTimes() throws Exception {
        site.answer("/app/perf", "ok");
        ActivityHome home = TestSupport.startHome();
        WebView web = home.getViewHeader().mViewPageContainer.mWebView;

        // onPageFinished is expected to send GET /app/perf with the finished page's URL-encoded
        // url parameter.
        shadowOf(web).getWebViewClient().onPageFinished(web, site.url("/"));
        await(() -> site.requests.stream().anyMatch(r -> r.startsWith("GET /app/perf?")));
        String perf = site.requests.stream().filter(r -> r.startsWith("GET /app/perf?")).findFirst().get();
        assertTrue(perf, perf.contains("url=" + java.net.URLEncoder.encode(site.url("/"), "UTF-8")));

        // A load error with code -2; the FirebaseAnalytics log must then hold a page_view for the
        // finished page and a LoadFailed event for the failed URL.
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "net::ERR", site.url("/x"));
        String analytics = ShadowLog.getLogsForTag("FirebaseAnalytics").toString();
        assertTrue(analytics, analytics.contains("event=page_view params={page=" + site.url("/")));
        assertTrue(analytics, analytics.contains("event=LoadFailed params={event_value=" + site.url("/x")));
    }

    @Test
    public void uncaughtExceptionIsDescribedTrackedAndHandedOn() throws Exception {
        // The default handler is global to the JVM, so it is saved and put back in finally to keep
        // other tests unaffected.
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> handedOn = new CopyOnWriteArrayList<>();
        // A recording handler is installed before the app starts, so the handler installed by
        // app.onCreate has something to hand the exception on to.
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> handedOn.add(ex));
        try {
            BApplication app = new BApplication();
            // attachBaseContext is protected, so it is called by reflection to give the new
            // application its base context before onCreate.
            org.robolectric.util.ReflectionHelpers.callInstanceMethod(app, "attachBaseContext",
                    org.robolectric.util.ReflectionHelpers.ClassParameter.from(Context.class, org.robolectric.RuntimeEnvironment.getApplication()));
            app.onCreate();
            RuntimeException boom = new RuntimeException("boom");
            // Calls the handler the application installed, not the recording one.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), boom);

            // The very same Throwable must be handed on, after being logged under "Exception" and
            // "Crashlytics".
            assertSame(boom, handedOn.get(0));
            assertTrue(ShadowLog.getLogsForTag("Exception").toString().contains("unhandle>boom,"));
            assertTrue(ShadowLog.getLogsForTag("Crashlytics").toString().contains("boom"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
    }
}
