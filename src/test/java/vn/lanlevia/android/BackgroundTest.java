/*
 * Tests the app's background work against a local site whose paths answer with set bytes or text
 * and which records each request and its headers. The tests cover a newer tab config rebuilding
 * the home screen, push messages shown once and their tap and dismissal, polling scheduled by a
 * cron command with cookies and pruning, and logger and push commands handled in the background
 * service. Services are driven by calling onHandleIntent directly, so each step finishes before
 * its assertions run.
 */
package vn.lanlevia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static vn.lanlevia.android.TestSupport.await;
import static vn.lanlevia.android.TestSupport.bridge;
import static vn.lanlevia.android.TestSupport.idle;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.StateListDrawable;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import vn.lanlevia.android.ui.ActivityHome;
import vn.lanlevia.android.ui.ActivitySinglePage;
import vn.lanlevia.configs.BHost;
import vn.lanlevia.firebase.BFirebaseMessagingService;
import vn.lanlevia.network.BackgroundPoolService;
import vn.lanlevia.network.ResourceHelper;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
    /**
     * The local site; stopped after each test so its port is freed.
     */
    private final TestSupport.Site site = new TestSupport.Site();
    private final Context app = RuntimeEnvironment.getApplication();
    private final SimpleStorage storage = new SimpleStorage(app);
    /**
     * Counts and lists the notifications the app posts, so the tests can check what is shown and
     * cancelled.
     */
    private final ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

    /**
     * The site field's initializer can throw a checked exception, so the constructor has to
     * declare it.
     */
    public BackgroundTest() throws Exception {
    }

    @After
    public void stopSite() {
        site.stop();
    }

    /**
     * A blank RGB image of the given size, encoded as PNG, served as an icon or push image.
     */
    private static byte[] png(int width, int height) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    /**
     * One push item in the shape the poll answer and the push command carry: module, item id,
     * title, text and URL.
     */
    private static JSONObject push(String module, String item, String url) throws Exception {
        return new JSONObject().put("type", "push").put("module", module).put("item_id", item).put("title", "T" + item)
                .put("text", "text " + item).put("url", url);
    }

    /** What Android does with a started IntentService: hands it the intent on its worker. */
    private static void handle(Class<? extends android.app.IntentService> service, Intent intent) {
        // Runs synchronously on the test thread, so requests and notifications are done before the
        // next line.
        ReflectionHelpers.callInstanceMethod(Robolectric.setupService(service), "onHandleIntent", ClassParameter.from(Intent.class, intent));
    }

    @Test
    public void newerTabConfigIsStoredItsIconsLoadedAndTheHomeRecreated() throws Exception {
        site.answer("/n.png", png(48, 48)).answer("/s.png", png(48, 48));
        ActivityController<ActivityHome> controller = Robolectric.buildActivity(ActivityHome.class).setup();
        JSONObject config = new JSONObject().put("tab_ver", "2").put("tabs", new JSONArray()
                .put(new JSONObject().put("title", "One").put("url", site.url("/one"))
                        .put("normal_icon_url", site.url("/n.png")).put("selected_icon_url", site.url("/s.png")))
                .put(new JSONObject().put("title", "Two").put("url", site.url("/two"))));

        // The bridge runs the tabs command as a page would; saving a newer config recreates the
        // home activity, which the next line waits for.
        bridge(controller.get().getViewHeader().mViewPageContainer.mWebView).executeCommand("tabs:" + config);
        ActivityHome first = controller.get();
        await(() -> controller.get() != first);

        ActivityHome home = controller.get();
        assertEquals(config.toString(), storage.getStringVal("tab_configs3_69"));
        assertEquals("Two", ((TextView) home.findViewById(R.id.tab_bar).findViewWithTag(1).findViewById(R.id.tab_title)).getText().toString());
        assertTrue(((ImageView) home.findViewById(R.id.tab_bar).findViewWithTag(0).findViewById(R.id.tab_icon)).getDrawable() instanceof StateListDrawable);
        // The 48-pixel icon is cached 24 pixels wide.
        assertEquals(24, ResourceHelper.getImageCacheManager(app).getBitmap(site.url("/n.png")).getWidth());
        // After the rebuild the first tab is shown, so its page loads the first configured URL.
        assertEquals(site.url("/one"), home.getViewHeader().mViewPageContainer.mWebView.getUrl());

        long storedAt = storage.getLongVal("tab_configs3_at_69", 0);
        // A config with the same version and one with a lower version must both be ignored: the
        // stored config and the time it was stored stay as they were.
        home.checkUpgradeTabs(new JSONObject().put("tab_ver", "2").put("tabs", new JSONArray()));
        home.checkUpgradeTabs(new JSONObject().put("tab_ver", "1").put("tabs", new JSONArray()));
        assertEquals(config.toString(), storage.getStringVal("tab_configs3_69"));
        assertEquals(storedAt, storage.getLongVal("tab_configs3_at_69", 0));
    }

    @Test
    public void pushShowsOnceAndItsTapOpensTheUrlWhileDismissalIsRecorded() throws Exception {
        BFirebaseMessagingService service = Robolectric.setupService(BFirebaseMessagingService.class);
        String url = BHost.getBaseUrl() + "question/9";
        Map<String, String> data = Map.of("type", "push", "module", "2", "item_id", "15", "title", "Hi", "alert", "A", "text", "T", "url", url);
        service.onMessageReceived(new RemoteMessage("sender", "m1", data, null));
        // The second message repeats the first's module and item, and the third is not of type
        // "push", so only one notification is expected.
        service.onMessageReceived(new RemoteMessage("sender", "m2", data, null));
        service.onMessageReceived(new RemoteMessage("sender", "m3", Map.of("type", "message", "module", "2", "item_id", "16"), null));

        assertEquals(1, notifications.size());
        Notification shown = notifications.getAllNotifications().get(0);
        assertEquals("Hi", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("T", shown.extras.getString(Notification.EXTRA_TEXT));

        // The tap intent is the one saved in the notification's PendingIntent, carrying the item
        // id.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals("15", tap.getStringExtra("item_id"));
        ActivityHome home = Robolectric.buildActivity(ActivityHome.class, tap).setup().get();
        idle();
        // Opening the home with the tap intent starts a single page for the push URL, cancels the
        // notification and sets the stored record to begin with "0:".
        assertEquals(url, TestSupport.startNext(home, ActivitySinglePage.class).get().getIntent().getStringExtra("url"));
        assertEquals(0, notifications.size());
        assertTrue(storage.getStringVal("PUSH_MGR_ID_2_15").startsWith("0:"));

        service.onMessageReceived(new RemoteMessage("sender", "m4", Map.of("type", "push", "module", "2", "item_id", "17", "url", url), null));
        storage.setStringVal("PUSH_MGR_ID_2_17", "7:1");
        // Dismissing the notification sends its delete intent, which rewrites "7:1" to "0:1",
        // keeping the part after the colon.
        notifications.getAllNotifications().get(0).deleteIntent.send();
        idle();
        assertEquals("0:1", storage.getStringVal("PUSH_MGR_ID_2_17"));
    }

    @Test
    public void pollingShowsItemsWithTheWebViewCookiesPrunesOldOnesAndSchedulesTheNext() throws Exception {
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        site.answer("/poll", new JSONObject().put("isOk", 1).put("data", new JSONArray()
                .put(push("1", "a", site.url("/a"))).put(push("1", "b", site.url("/b")))).toString());
        CookieManager.getInstance().setCookie(site.url("/"), "sid=s1");
        // A stored push record dated 15 days back, which the poll must prune.
        storage.setStringVal("PUSH_MGR_ID_9_old", "5:" + (System.currentTimeMillis() - 15L * 24 * 3600 * 1000));
        ActivityHome home = TestSupport.startHome();

        bridge(home.getViewHeader().mViewPageContainer.mWebView).executeCommand("cron:" + new JSONObject().put("url", site.url("/old")));
        // The second cron command replaces the first, so the alarm carries the /poll URL, with a
        // 60-second interval and an end an hour away.
        bridge(home.getViewHeader().mViewPageContainer.mWebView).executeCommand("cron:" + new JSONObject()
                .put("url", site.url("/poll")).put("interval", 60000).put("finish", System.currentTimeMillis() + 3600000));
        Intent poll = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(site.url("/poll"), poll.getStringExtra(BackgroundPoolService.INTENT_KEY_URL));
        // Cleared so the next assertion sees only the alarm the poll itself schedules.
        shadowOf(alarms).getScheduledAlarms().clear();
        handle(BackgroundPoolService.class, poll);

        // The poll request carries the WebView's cookie for the site.
        assertTrue(site.headers.get("/poll cookie").contains("sid=s1"));
        assertEquals(2, notifications.size());
        assertNull(storage.getStringVal("PUSH_MGR_ID_9_old"));
        // The next poll is due about 60000 ms from now, within a 1000 ms margin.
        assertEquals(60000, shadowOf(alarms).getNextScheduledAlarm().triggerAtTime - System.currentTimeMillis(), 1000);

        // An end time already past must stop the polling: no further alarm is scheduled.
        storage.setLongVal("ALARM_MGR_FINISH", System.currentTimeMillis() - 1);
        shadowOf(alarms).getScheduledAlarms().clear();
        handle(BackgroundPoolService.class, poll);
        assertNull(shadowOf(alarms).getNextScheduledAlarm());
    }

    @Test
    public void loggerAndPushCommandsRunInTheBackgroundService() throws Exception {
        site.answer("/log", "ok").answer("/img.png", png(8, 8)).answer("/track", "ok");
        WebView web = TestSupport.startHome().getViewHeader().mViewPageContainer.mWebView;

        bridge(web).executeCommand("logger:" + site.url("/log"));
        // The logger command starts the background service, whose intent is then handled here.
        handle(BBackgroundService.class, shadowOf((android.app.Application) app).getNextStartedService());
        assertEquals("GET /log", site.requests.get(0));

        bridge(web).executeCommand("push:" + new JSONObject().put("image", site.url("/img.png")).put("callback", site.url("/track"))
                .put("data", push("3", "1", site.url("/p"))));
        handle(BBackgroundService.class, shadowOf((android.app.Application) app).getNextStartedService());
        assertTrue(ResourceHelper.getImageCacheManager(app).hasBitmap(site.url("/img.png")));
        // Index 2, because request 1 is the push image fetch that fills the cache.
        assertEquals("GET /track", site.requests.get(2));
        assertEquals(1, notifications.size());

        // A relative image path and data that is not a push item: the callback is still requested,
        // but nothing is shown.
        bridge(web).executeCommand("push:" + new JSONObject().put("image", "/assets/x.png").put("callback", site.url("/track")).put("data", "oops"));
        handle(BBackgroundService.class, shadowOf((android.app.Application) app).getNextStartedService());
        assertEquals("GET /track", site.requests.get(3));
        assertEquals(1, notifications.size());
        // The relative image is not fetched from the local site.
        assertFalse(site.requests.contains("GET /assets/x.png"));
    }
}
