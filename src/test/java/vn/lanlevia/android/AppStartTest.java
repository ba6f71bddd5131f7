/*
 * Checks the app's start-up with Robolectric. The first test launches the manifest's launcher
 * activity and expects the home screen with the three default tabs, titled "Home" first, whose
 * first page loads the base URL. The second checks that the install-or-upgrade flag is set on the
 * first start only, and that a cookie stored through the default java.net CookieHandler is seen by
 * the WebView's cookie store and read back through java.net.
 */
package vn.lanlevia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static vn.lanlevia.android.TestSupport.idle;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.TextView;

import java.net.CookieHandler;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import vn.lanlevia.android.ui.ActivityHome;
import vn.lanlevia.configs.BHost;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherOpensHomeWithDefaultTabsAndLoadsTheFirstTab() throws Exception {
        BApplication app = (BApplication) RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher class is taken from the launch intent rather than named, so the test fails
        // if the manifest points elsewhere.
        Activity home = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();
        idle();

        assertTrue(home instanceof ActivityHome);
        ViewGroup tabBar = home.findViewById(R.id.tab_bar);
        // Three tabs are the built-in ones, used while no tab config is stored.
        assertEquals(3, tabBar.getChildCount());
        assertEquals("Home", ((TextView) tabBar.getChildAt(0).findViewById(R.id.tab_title)).getText().toString());
        assertEquals(BHost.getBaseUrl(), TestSupport.lastLoaded(((ActivityHome) home).getViewHeader().mViewPageContainer.mWebView));
    }

    @Test
    public void startSetsInstallFlagOnceAndSharesWebViewCookiesWithJavaNet() throws Exception {
        BApplication app = (BApplication) RuntimeEnvironment.getApplication();
        assertTrue(app.isNewInstallOrUpgrade());
        // The first start stores the app's version code, so a later start can tell it is not new.
        assertEquals(BApplication.APP_CODE_BASE, app.mSimpleStorage.getIntVal("app_vercode", 0));
        BApplication again = new BApplication();
        // A second application is attached to the same base context, so it reads the storage the
        // first one wrote.
        ReflectionHelpers.callInstanceMethod(again, "attachBaseContext", ClassParameter.from(Context.class, app.getBaseContext()));
        again.onCreate();
        // With the stored version code matching, the second start is not seen as a new install or
        // upgrade.
        assertEquals(false, again.isNewInstallOrUpgrade());

        URI site = URI.create("https://app-host.example/");
        // A Set-Cookie answer header given to the default handler must land in the WebView's store
        // and come back as the Cookie header for the same URI.
        CookieHandler.getDefault().put(site, Map.of("Set-Cookie", List.of("sid=abc")));
        assertEquals("sid=abc", CookieManager.getInstance().getCookie(site.toString()));
        assertEquals(List.of("sid=abc"), CookieHandler.getDefault().get(site, Collections.emptyMap()).get("Cookie"));
    }
}
