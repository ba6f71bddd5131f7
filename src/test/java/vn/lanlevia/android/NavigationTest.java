/*
 * Robolectric tests for moving between pages: tab switching, building tabs and headers from a
 * stored tab config, and routing link URLs through WebViewClient.shouldOverrideUrlLoading. They
 * also check single pages linked to their opener through StepPool, deep links delivered to an
 * existing home, page kinds opened by commands, and the error page with retry and pull-to-refresh.
 * The last test checks the installation info the bridge sends to the page. Each test starts its
 * own activities. Started activities are read from the home shadow or built with startNext so
 * their state can be checked.
 */
package vn.lanlevia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static vn.lanlevia.android.TestSupport.bridge;
import static vn.lanlevia.android.TestSupport.idle;
import static vn.lanlevia.android.TestSupport.lastLoaded;
import static vn.lanlevia.android.TestSupport.startHome;
import static vn.lanlevia.android.TestSupport.startNext;

import android.content.Intent;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;


import java.io.InputStream;
import java.util.Scanner;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import vn.lanlevia.android.model.StepPool;
import vn.lanlevia.android.ui.ActivityHome;
import vn.lanlevia.android.ui.ActivityLogin;
import vn.lanlevia.android.ui.ActivitySinglePage;
import vn.lanlevia.android.ui.ActivitySinglePageNoTitle;
import vn.lanlevia.android.ui.ActivitySingletonPage;
import vn.lanlevia.android.ui.ActivityVideoPlayer;
import vn.lanlevia.android.ui.view.ViewHeaderContainer;
import vn.lanlevia.android.ui.view.ViewPageContainer;
import vn.lanlevia.configs.BHost;
import vn.lanlevia.configs.BHostPageInfo;
import vn.lanlevia.firebase.BFirebaseMessagingService;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
    private final String base = BHost.getBaseUrl();

    @Test
    public void tappingATabShowsItsPageAndHidesTheOther() {
        ActivityHome home = startHome();
        ViewPageContainer first = home.getViewHeader().mViewPageContainer;

        ((ViewGroup) home.findViewById(R.id.tab_bar)).getChildAt(1).performClick();
        // The tab switch is posted, so idle() runs before the new page container is read.
        idle();

        ViewPageContainer second = home.getViewHeader().mViewPageContainer;
        // The second tab is now current, and in the default config it loads base +
        // "notifications".
        assertTrue(home.isCurrentVisibleFragment(null, 1));
        assertEquals(base + "notifications", second.mWebView.getUrl());
        // The page being left is told it went out of view through onPageGoInvisible.
        assertEquals("javascript:BApp.onPageGoInvisible();", lastLoaded(first.mWebView));
        assertTrue(home.findViewById(R.id.tab_bar).findViewWithTag(1).isSelected());
    }

    @Test
    public void storedTabConfigGivesTheTabsAndTheirHeaders() throws Exception {
        // The config is stored under "tab_configs3_69" before home starts, so it is used instead
        // of the default tabs. Its four tabs have a search box and right button, sub-header tabs,
        // native_header false, and a title taken from a string resource by text_id.
        new SimpleStorage(RuntimeEnvironment.getApplication()).setStringVal("tab_configs3_69", new JSONObject()
                .put("tab_ver", "5")
                .put("tabs", new org.json.JSONArray()
                        .put(new JSONObject().put("title", "News").put("url", base + "news")
                                .put("search_box", new JSONObject().put("search_url", base + "search?q=").put("placeholder", "Find"))
                                .put("header_right_button", new JSONObject().put("label", "Post").put("on_click_url", base + "post")))
                        .put(new JSONObject().put("title", "Topics").put("url", base + "topics")
                                .put("header_tabs", new org.json.JSONArray()
                                        .put(new JSONObject().put("title", "A").put("url", base + "a"))
                                        .put(new JSONObject().put("title", "B").put("url", base + "b"))))
                        .put(new JSONObject().put("title", "Bare").put("url", base + "bare").put("native_header", false))
                        .put(new JSONObject().put("text_id", R.string.app_name).put("url", base + "named")))
                .toString());
        ActivityHome home = startHome();

        ViewHeaderContainer news = home.getViewHeader();
        // The search box placeholder becomes the search button's text.
        assertEquals("Find", news.mSearchButton.getText().toString());
        assertEquals("Post", news.mRightButton.getText().toString());
        news.mRightButton.performClick();
        assertEquals(base + "post", startNext(home, ActivitySinglePage.class).get().getIntent().getStringExtra("url"));
        // A submitted query is appended to search_url and opened as a new page.
        news.onQueryTextSubmit("cats");
        assertEquals(base + "search?q=cats", shadowOf(home).getNextStartedActivity().getStringExtra("url"));
        // The query is form-encoded before it is appended: a space becomes "+", "&" becomes "%26"
        // and "#" becomes "%23".
        news.onQueryTextSubmit("a b&c#d");
        assertEquals(base + "search?q=a+b%26c%23d", shadowOf(home).getNextStartedActivity().getStringExtra("url"));

        ((ViewGroup) home.findViewById(R.id.tab_bar)).getChildAt(1).performClick();
        idle();
        ViewHeaderContainer topics = home.getViewHeader();
        // Tab titles show upper-cased: "Topics" becomes "TOPICS".
        assertEquals("TOPICS", topics.mTitle.getText().toString());
        // A tab with header_tabs loads the first sub-tab's url rather than its own.
        assertEquals(base + "a", topics.mViewPageContainer.mWebView.getUrl());
        // Picking the second sub-tab loads its url, gives it a background and clears the first
        // one's.
        topics.mHeaderItem2.performClick();
        assertEquals(base + "b", topics.mViewPageContainer.mWebView.getUrl());
        assertNotNull(topics.mHeaderItem2.getBackground());
        assertNull(topics.mHeaderItem1.getBackground());
        // Replacing the sub-tabs with a single entry hides the second item.
        topics.showSubHeaderTab(new BHostPageInfo[] {new BHostPageInfo(0, 0, base + "c")});
        assertEquals(View.GONE, topics.mHeaderItem2.getVisibility());

        ((ViewGroup) home.findViewById(R.id.tab_bar)).getChildAt(2).performClick();
        idle();
        // native_header false hides the native header of that tab.
        assertEquals(View.GONE, home.getViewHeader().mHeader.getVisibility());
        ((ViewGroup) home.findViewById(R.id.tab_bar)).getChildAt(3).performClick();
        idle();
        // text_id resolves the string resource, then upper-cases it like any title.
        assertEquals(home.getString(R.string.app_name).toUpperCase(), home.getViewHeader().mTitle.getText().toString());
    }

    @Test
    public void linksAreRoutedByTheRules() {
        ActivityHome home = startHome();
        WebView web = home.getViewHeader().mViewPageContainer.mWebView;
        WebViewClient client = shadowOf(web).getWebViewClient();

        // A blank URL is consumed and not loaded.
        assertTrue(client.shouldOverrideUrlLoading(web, " "));
        // Script URLs and in-app URLs such as base + "account" are left to the WebView to load.
        assertFalse(client.shouldOverrideUrlLoading(web, "javascript:void(0)"));
        assertFalse(client.shouldOverrideUrlLoading(web, base + "account"));
        // tel: and URLs on other hosts are consumed and handed to the system with an ACTION_VIEW
        // intent.
        assertTrue(client.shouldOverrideUrlLoading(web, "tel:0900"));
        assertEquals(Intent.ACTION_VIEW, shadowOf(home).getNextStartedActivity().getAction());
        assertTrue(client.shouldOverrideUrlLoading(web, "https://elsewhere.example/x"));
        assertEquals("https://elsewhere.example/x", shadowOf(home).getNextStartedActivity().getDataString());
        // A .m3u8 URL opens the video player with the URL as its "url" extra.
        assertTrue(client.shouldOverrideUrlLoading(web, base + "v/live.m3u8"));
        assertEquals(base + "v/live.m3u8", startNext(home, ActivityVideoPlayer.class).get().getIntent().getStringExtra("url"));
        // Other in-app page URLs open a new page whose intent also carries the current page's step
        // id, so the new page can find its opener.
        assertTrue(client.shouldOverrideUrlLoading(web, base + "question/7"));
        Intent page = shadowOf(home).getNextStartedActivity();
        assertEquals(base + "question/7", page.getStringExtra("url"));
        assertEquals(home.getViewHeader().mViewPageContainer.mStepInfo.mStepId, page.getLongExtra(StepPool.KEY_STEP_INFO_ID, 0));
    }

    @Test
    public void singlePageLinksToItsOpenerAndItsBackButtonFinishesIt() {
        ActivityHome home = startHome();
        ViewPageContainer homePage = home.getViewHeader().mViewPageContainer;
        homePage.requestLoadUrl(homePage.mWebView, base + "question/7");
        ActivityController<ActivitySinglePage> controller = startNext(home, ActivitySinglePage.class);
        ActivitySinglePage page = controller.get();
        // The StepPool kept by the app controller links every page to the page that opened it.
        StepPool pool = ((BApplication) page.getApplication()).getAppController().getStepPool();
        long stepId = page.mViewPageContainer.mStepInfo.mStepId;

        assertEquals(base + "question/7", page.mViewPageContainer.mWebView.getUrl());
        // The new page records its opener's step id, and the pool maps the page's WebView back to
        // the opener's container.
        assertEquals(homePage.mStepInfo.mStepId, page.mViewPageContainer.mPrevStepId);
        assertEquals(homePage, pool.getPrevStepInfoFromWebView(page.mViewPageContainer.mWebView).mViewPageContainer);
        // The header's left image button finishes the page.
        page.findViewById(R.id.btn_left_img).performClick();
        idle();
        assertTrue(page.isFinishing());
        // Destroying the page removes its step from the pool.
        controller.pause().stop().destroy();
        assertNull(pool.getStepWithId(stepId));
    }

    @Test
    public void deepLinkGoesToTheTopmostPageWhichShowsAQuestionInPlace() {
        // The controller is kept so a new intent can be delivered to this same home.
        ActivityController<ActivityHome> homeController = Robolectric.buildActivity(ActivityHome.class).setup();
        ViewPageContainer homePage = homeController.get().getViewHeader().mViewPageContainer;
        homePage.requestLoadUrl(homePage.mWebView, base + "question/1");
        ActivitySinglePage top = startNext(homeController.get(), ActivitySinglePage.class).get();

        // A question deep link sent to home while a single page is on top: the top page loads it
        // in place and no activity is started.
        homeController.newIntent(new Intent(homeController.get(), ActivityHome.class).putExtra("url", base + "question/9"));
        idle();

        assertNull(shadowOf(top).getNextStartedActivity());
        assertEquals(base + "question/9", top.mViewPageContainer.mWebView.getUrl());
    }

    @Test
    public void pageKindsOpenedByCommands() {
        ActivityHome home = startHome();
        WebView web = home.getViewHeader().mViewPageContainer.mWebView;

        // "title": false opens ActivitySinglePageNoTitle with its header hidden.
        bridge(web).executeCommand("open:{\"url\":\"" + base + "n\",\"title\":false}");
        assertEquals(View.GONE, startNext(home, ActivitySinglePageNoTitle.class).get().getViewHeader().mHeader.getVisibility());

        // "singleton": true opens ActivitySingletonPage, and a later intent reuses that activity
        // and loads the new url.
        bridge(web).executeCommand("open:{\"url\":\"" + base + "s1\",\"singleton\":true}");
        ActivityController<ActivitySingletonPage> singleton = startNext(home, ActivitySingletonPage.class);
        singleton.newIntent(new Intent().putExtra("url", base + "s2"));
        assertEquals(base + "s2", singleton.get().mViewPageContainer.mWebView.getUrl());

        // login starts with the bottom-in transition, its page loads with the header
        // X-App-Platform: android, and askFinish finishes it with the top-in transition.
        bridge(web).executeCommand("login:" + base + "login");
        assertEquals(R.anim.trans_bottom_in, shadowOf(home).getPendingTransitionEnterAnimationResourceId());
        ActivityLogin login = startNext(home, ActivityLogin.class).get();
        assertEquals("android", shadowOf(login.mViewPageContainer.mWebView).getLastAdditionalHttpHeaders().get("X-App-Platform"));
        login.askFinish();
        assertEquals(R.anim.trans_top_in, shadowOf(login).getPendingTransitionEnterAnimationResourceId());
        assertTrue(login.isFinishing());
    }

    @Test
    public void loadErrorShowsErrorPageWhoseRetryReloadsAndPullToRefreshReloads() throws Exception {
        ActivityHome home = startHome();
        WebView web = home.getViewHeader().mViewPageContainer.mWebView;

        // A load error with code -2 shows the bundled error.html, whose script calls
        // MobileAppBridge.doRetry().
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "net::ERR_NAME_NOT_RESOLVED", base);
        assertEquals("file:///android_asset/error.html", lastLoaded(web));
        try (InputStream in = home.getAssets().open("error.html")) {
            assertTrue(new Scanner(in).useDelimiter("\\A").next().contains("MobileAppBridge.doRetry()"));
        }
        // doRetry loads the failed URL again, here base.
        bridge(web).doRetry();
        idle();
        assertEquals(base, lastLoaded(web));

        SwipeRefreshLayout swipe = home.getViewHeader().mHeader.getRootView().findViewById(R.id.swipe_container);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        assertEquals(1, shadowOf(web).getReloadInvocations());
    }

    @Test
    public void bridgeSendsInstallationInfoStoresUserIdAndPassesNewTokens() throws Exception {
        ActivityHome home = startHome();
        WebView web = home.getViewHeader().mViewPageContainer.mWebView;
        BApplication app = (BApplication) home.getApplication();

        // A token given before onPageInit is sent with the install id, which is the first entry of
        // getInstallationInfo().
        app.onInstallationToken("token-1");
        bridge(web).onPageInit();
        idle();
        assertEquals("token-1", installationInfoSent(web).getString("deviceToken"));
        assertEquals(app.getInstallationInfo()[0], installationInfoSent(web).getString("installId"));

        // A new messaging token reaches the page through the service's onNewToken, with no page
        // init needed.
        BFirebaseMessagingService service = Robolectric.setupService(BFirebaseMessagingService.class);
        service.onNewToken("token-2");
        idle();
        assertEquals("token-2", installationInfoSent(web).getString("deviceToken"));

        // The user id is trimmed before it is stored as "user_id".
        bridge(web).setUserId(" u42");
        assertEquals("u42", new SimpleStorage(app).getStringVal("user_id"));
    }

    /**
     * Takes the last loaded URL of the form
     * BApp.onAppCallbackBase64Json('onInstallationId','<payload>');, drops the prefix and the
     * closing three characters "');", and decodes the Base64 payload into JSON.
     */
    private static JSONObject installationInfoSent(WebView web) throws Exception {
        String js = lastLoaded(web);
        String prefix = "javascript:BApp.onAppCallbackBase64Json('onInstallationId','";
        assertTrue(js, js.startsWith(prefix));
        return new JSONObject(new String(Base64.decode(js.substring(prefix.length(), js.length() - 3), Base64.NO_WRAP)));
    }
}
