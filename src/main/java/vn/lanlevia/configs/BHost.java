package vn.lanlevia.configs;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.Uri;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import vn.lanlevia.android.R;
import vn.lanlevia.android.ui.view.ButtonInfo;

/**
 * The site's addresses. The base URL is https://app-host.example/ unless the system property
 * "lanlevia.host" gives another one (such as http://127.0.0.1:8080/ for a local server).
 */
public class BHost {
    public static final String DEFAULT_BASE_URL = "https://app-host.example/";

    /**
     * The home's tabs: set by ActivityHome from the stored config or the default tabs, and by a tab
     * config update.
     */
    public static BHomeTabInfo sTabInfo;

    public static String getBaseUrl() {
        String url = System.getProperty("lanlevia.host", DEFAULT_BASE_URL);
        return url.endsWith("/") ? url : url + "/";
    }

    public static boolean isHttpOrHttpsUrl(String url) {
        return url != null && (url.startsWith("http://") || url.startsWith("https://"));
    }

    /**
     * True for an http(s) URL on the site's host.
     */
    public static boolean isHostUrl(String url) {
        String host = Uri.parse(getBaseUrl()).getHost();
        return isHttpOrHttpsUrl(url) && host != null && host.equalsIgnoreCase(Uri.parse(url).getHost());
    }

    public static String getUrlQuestionCreate() {
        return getBaseUrl() + "question/create";
    }

    /**
     * True for the page of one question, under question/ but not the create page.
     */
    public static boolean isQuestionShow(String url) {
        return url != null && url.startsWith(getBaseUrl() + "question/") && !url.startsWith(getUrlQuestionCreate());
    }

    public static String getLogUrl(String type) {
        return getBaseUrl() + "app/log?type=" + type;
    }

    public static String getVideoLogUrl() {
        return getBaseUrl() + "app/video-log";
    }

    /**
     * A relative address is taken as a path on the site; an http(s) URL stays as it is.
     */
    public static String checkAttachUrl(String url) {
        if (isHttpOrHttpsUrl(url)) {
            return url;
        }
        if (url == null) {
            url = "";
        }
        return getBaseUrl() + (url.startsWith("/") ? url.substring(1) : url);
    }

    /**
     * The URL that reports a page's load time, or null for a page that is not on the site.
     */
    public static String buildPerfQueueUrl(int userId, String pageType, String url, int statusCode, long loadTime, String networkType) {
        if (!isHostUrl(url)) {
            return null;
        }
        try {
            return getBaseUrl() + "app/perf?uid=" + userId + "&type=" + pageType + "&code=" + statusCode
                    + "&time=" + loadTime + "&net=" + networkType + "&url=" + URLEncoder.encode(url, "UTF-8");
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Headers that tell the site which app and version a page is loaded in.
     */
    public static Map<String, String> getAppInfoHeaderParams(Context context) {
        Map<String, String> headers = new HashMap<>();
        headers.put("X-App-Platform", "android");
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            headers.put("X-App-Version", info.versionName);
            headers.put("X-App-Code", String.valueOf(info.versionCode));
        } catch (Throwable e) {
        }
        return headers;
    }

    /**
     * The built-in tabs, shown while no tab config is stored.
     */
    public static BHomeTabInfo getDefaultTabInfo() {
        BHostPageInfo home = new BHostPageInfo(R.drawable.tab_home_icon_normal, R.string.tab_home, getBaseUrl());
        home.mRightButtonInfo = ButtonInfo.getQuestionCreate();
        BHostPageInfo notif = new BHostPageInfo(R.drawable.tab_home_icon_normal, R.string.tab_notif, getBaseUrl() + "notifications");
        notif.mIndicator = "notif";
        BHostPageInfo account = new BHostPageInfo(R.drawable.tab_home_icon_normal, R.string.tab_account, getBaseUrl() + "account");
        return new BHomeTabInfo(new BHostPageInfo[]{home, notif, account});
    }
}
