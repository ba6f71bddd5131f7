/*
 * Robolectric tests that send "name:argument" command strings to the page bridge of the home
 * activity's tab WebView and check what they change natively. The tests cover the header title,
 * visibility and buttons, zoom settings, the soft keyboard, going back to home, deferred work on
 * the opener page, notification badges, and bad input that must change nothing. JUnit builds a new
 * instance for each test, so the field initialisers give every test its own resumed home activity.
 * Most command effects are posted to the main looper, so idle() runs between a command and the
 * assertions that depend on it.
 */
package vn.lanlevia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static vn.lanlevia.android.TestSupport.bridge;
import static vn.lanlevia.android.TestSupport.idle;
import static vn.lanlevia.android.TestSupport.lastLoaded;
import static vn.lanlevia.android.TestSupport.startNext;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import vn.lanlevia.android.ui.ActivityHome;
import vn.lanlevia.android.ui.ActivitySinglePage;
import vn.lanlevia.android.ui.view.ViewHeaderContainer;
import vn.lanlevia.android.ui.view.ViewPageContainer;
import vn.lanlevia.configs.BHost;

@RunWith(RobolectricTestRunner.class)
public class CommandsTest {
    private final String base = BHost.getBaseUrl();
    /**
     * setup() drives the activity through create, start and resume, so the header and its page
     * container already exist when the next fields read them.
     */
    private final ActivityController<ActivityHome> homeController = Robolectric.buildActivity(ActivityHome.class).setup();
    private final ActivityHome home = homeController.get();
    private final ViewHeaderContainer header = home.getViewHeader();
    /**
     * The tab page's WebView; most commands below are sent through its bridge.
     */
    private final WebView web = header.mViewPageContainer.mWebView;

    /**
     * Asks the ViewPageContainer kept as the WebView's tag to load base + path, which the app
     * treats as a new page, then builds the started activity from home's queue, even when the link
     * came from another page's WebView.
     */
    private ActivityController<ActivitySinglePage> openPage(WebView from, String path) {
        ((ViewPageContainer) from.getTag()).requestLoadUrl(from, base + path);
        return startNext(home, ActivitySinglePage.class);
    }

    @Test
    public void headerCommandsActOnTheTabPage() {
        // Two commands are queued before a single idle(); both must take effect.
        bridge(web).executeCommand("title:Hello");
        bridge(web).executeCommand("header:hide");
        idle();
        assertEquals("Hello", header.mTitle.getText().toString());
        assertEquals(View.GONE, header.mHeader.getVisibility());
        bridge(web).executeCommand("header:show");
        idle();
        assertEquals(View.VISIBLE, header.mHeader.getVisibility());

        // A full URL under base in on_click_url makes the button open a single page whose "url"
        // extra is that URL.
        bridge(web).executeCommand("rightButton:{\"label\":\"Go\",\"on_click_url\":\"" + base + "go\"}");
        idle();
        assertEquals("Go", header.mRightButton.getText().toString());
        header.mRightButton.performClick();
        assertEquals(base + "go", startNext(home, ActivitySinglePage.class).get().getIntent().getStringExtra("url"));

        // An on_click_url that is not a URL is run as script: "doIt()" is loaded as
        // "javascript:doIt()".
        bridge(web).executeCommand("leftButton:{\"label\":\"Run\",\"on_click_url\":\"doIt()\"}");
        idle();
        header.mLeftButton.performClick();
        assertEquals("javascript:doIt()", lastLoaded(web));
        // An empty leftButton argument hides the button again.
        bridge(web).executeCommand("leftButton:");
        idle();
        assertEquals(View.GONE, header.mLeftButton.getVisibility());

        // "zoom:1" turns on built-in zoom and "zoomUI:0" hides the on-screen zoom controls; the
        // settings change at once, so no idle() is needed.
        bridge(web).executeCommand("zoom:1");
        bridge(web).executeCommand("zoomUI:0");
        assertTrue(web.getSettings().getBuiltInZoomControls());
        assertFalse(web.getSettings().getDisplayZoomControls());

        bridge(web).executeCommand("keyboard:show");
        // The soft keyboard state is read from the shadow of the InputMethodManager.
        assertTrue(shadowOf((InputMethodManager) home.getSystemService(Context.INPUT_METHOD_SERVICE)).isSoftInputVisible());
    }

    @Test
    public void headerCommandsActOnASinglePage() {
        ActivitySinglePage page = openPage(web, "p").get();
        WebView pageWeb = page.mViewPageContainer.mWebView;
        // On a single page, the title goes to mTitleAlternative rather than mTitle.
        bridge(pageWeb).executeCommand("title:Detail");
        bridge(pageWeb).executeCommand("rightButton:{\"label\":\"Save\",\"on_click_url\":\"save()\"}");
        idle();
        assertEquals("Detail", page.getViewHeader().mTitleAlternative.getText().toString());
        page.getViewHeader().mRightButton.performClick();
        assertEquals("javascript:save()", lastLoaded(pageWeb));
    }

    @Test
    public void goHomeFinishesThePagesAboveTheHome() {
        // Builds a stack home, first page, second page; the second page is opened from the first
        // page's WebView.
        ActivityController<ActivitySinglePage> first = openPage(web, "a");
        ActivitySinglePage second = openPage(first.get().mViewPageContainer.mWebView, "b").get();

        // goHome finishes the page that sends it straight away.
        bridge(second.mViewPageContainer.mWebView).executeCommand("goHome:");
        idle();
        assertTrue(second.isFinishing());
        // A page lower in the stack finishes only when it shows again, which pause().resume()
        // simulates.
        first.pause().resume();
        idle();
        assertTrue(first.get().isFinishing());
        // When home resumes, the go-home flag is cleared, so pages opened later stay open.
        homeController.pause().resume();
        assertFalse(home.getAppController().mIsWantedToGoHome);
    }

    @Test
    public void goHomeFromTheHomeLeavesTheNextPageOpen() {
        // Sending goHome from home must not leave the flag set, or the page opened next would
        // finish as soon as it resumed.
        bridge(web).executeCommand("goHome:");
        idle();
        ActivitySinglePage page = openPage(web, "question/1").get();
        assertFalse(page.isFinishing());
    }

    @Test
    public void refreshPrevAndExecPrevActWhenTheOpenerShowsAgain() {
        ActivitySinglePage page = openPage(web, "cart").get();

        // execPrev keeps the script in the opener bridge's mWaitExecution; it runs and is cleared
        // only after the opener resumes and the looper idles.
        bridge(page.mViewPageContainer.mWebView).executeCommand("execPrev:reloadCart()");
        assertEquals("reloadCart()", bridge(web).mWaitExecution);
        homeController.pause().resume();
        idle();
        assertNull(bridge(web).mWaitExecution);

        // refreshPrev reloads the opener once when it resumes; the shadow counts exactly one
        // reload.
        bridge(page.mViewPageContainer.mWebView).executeCommand("refreshPrev:");
        homeController.pause().resume();
        idle();
        assertEquals(1, shadowOf(web).getReloadInvocations());
    }

    @Test
    public void notifCountShowsOnTabAndHeaderBadgesAtOnceAndOnResume() {
        // The badge view inside the tab tagged 1.
        TextView tabBadge = home.findViewById(R.id.tab_bar).findViewWithTag(1).findViewById(R.id.tab_badge);
        // The "indicator" key ties the header button's badge to the "notif" key of the count JSON.
        bridge(web).executeCommand("rightButton:{\"label\":\"Inbox\",\"on_click_url\":\"inbox()\",\"indicator\":\"notif\"}");
        idle();

        // Counts arrive as a JSON object of strings; "3" has to show on the tab badge and the
        // header badge together.
        bridge(web).onNotifCountChanged("{\"notif\":\"3\"}");
        idle();
        assertEquals(View.VISIBLE, tabBadge.getVisibility());
        assertEquals("3", tabBadge.getText().toString());
        assertEquals(View.VISIBLE, header.mNotiRight.getVisibility());
        assertEquals("3", header.mNotiRight.getText().toString());

        // A home activity started afterwards shows the same count without a new update, so the
        // value is kept outside the activity that received it.
        ActivityHome another = TestSupport.startHome();
        TextView anotherBadge = another.findViewById(R.id.tab_bar).findViewWithTag(1).findViewById(R.id.tab_badge);
        assertEquals("3", anotherBadge.getText().toString());

        // A count of "0" hides the badge, also on the other home activity.
        bridge(web).onNotifCountChanged("{\"notif\":\"0\"}");
        idle();
        assertEquals(View.GONE, anotherBadge.getVisibility());
    }

    @Test
    public void unknownCommandsAndBadJsonChangeNothing() {
        // An unknown name, broken JSON, a JSON array where an object is expected, and a count that
        // is not JSON; none may start an activity or store an indicator value.
        bridge(web).executeCommand("bogus:1");
        bridge(web).executeCommand("share:{not json");
        bridge(web).executeCommand("open:[1]");
        bridge(web).onNotifCountChanged("oops");
        idle();
        assertNull(shadowOf(home).getNextStartedActivity());
        assertTrue(home.getAppController().mIndicatorValue.isEmpty());
    }
}
