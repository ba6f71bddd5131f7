/*
 * Starts the app the way the launcher would and prints the home screen's contents instead of
 * asserting them. It reads the launcher activity from the package manager, builds it through its
 * full start-up, runs pending main-thread work, then walks the tab bar and the view pager. The
 * output shows the application class, the launcher class, each tab title and every page whose
 * WebView has been told to load a URL.
 */
package vn.lanlevia.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as Android would (Robolectric plays the phone): the launcher activity that the
 * manifest names, in the application that it names, then prints what the home screen holds.
 * Run it with: mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        // The launch intent comes from the manifest, so the test follows whichever activity is
        // declared as the launcher.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup takes the activity through create, start and resume, as a real launch does.
        Activity home = Robolectric.buildActivity(launcher, launch).setup().get();
        // Runs work posted to the main looper during start-up, such as the first page load, before
        // the views are read.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("Application: " + app.getClass().getName() + ", launcher: " + home.getClass().getName());
        ViewGroup tabBar = home.findViewById(R.id.tab_bar);
        // Tabs are printed in their order in the bar, numbered from 1.
        for (int i = 0; i < tabBar.getChildCount(); i++) {
            System.out.println("Tab " + (i + 1) + ": " + ((TextView) tabBar.getChildAt(i).findViewById(R.id.tab_title)).getText());
        }
        ViewGroup page = home.findViewById(R.id.view_pager);
        for (int i = 0; i < page.getChildCount(); i++) {
            WebView webView = page.getChildAt(i).findViewById(R.id.webView);
            // Pages that have not been asked to load anything return null here and are skipped, so
            // only the shown or preloaded pages are printed.
            if (shadowOf(webView).getLastLoadedUrl() != null) {
                System.out.println("Visible page: title " + ((TextView) page.getChildAt(i).findViewById(R.id.header_title)).getText()
                        + ", loaded " + shadowOf(webView).getLastLoadedUrl());
            }
        }
    }
}
