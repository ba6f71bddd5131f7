/*
 * Bridges java.net cookie handling to the WebView's cookie store. put copies each Set-Cookie value
 * from a response into the WebView store for that URI, and get reads the WebView's cookie string
 * back as a Cookie request header. Both go straight to the WebView store, so a cookie set by a
 * page is sent on java.net requests and the reverse.
 */
package vn.lanlevia.utils;

import java.io.IOException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A java.net cookie handler that keeps its cookies in the WebView's cookie store, so that
 * HttpURLConnection requests and web pages share one session.
 */
public class WebkitCookieManagerProxy extends CookieManager {

    private final android.webkit.CookieManager mWebkitCookieManager;

    public WebkitCookieManagerProxy(CookieStore store, CookiePolicy cookiePolicy) {
        super(null, cookiePolicy);
        mWebkitCookieManager = android.webkit.CookieManager.getInstance();
    }

    @Override
    public void put(URI uri, Map<String, List<String>> responseHeaders) throws IOException {
        // A missing URI or header map stores nothing.
        if (uri == null || responseHeaders == null) {
            return;
        }
        String url = uri.toString();
        for (Map.Entry<String, List<String>> header : responseHeaders.entrySet()) {
            String key = header.getKey();
            // Header names are matched without regard to case, and each value of a Set-Cookie or
            // Set-Cookie2 header is stored on its own.
            if (key != null && (key.equalsIgnoreCase("Set-Cookie") || key.equalsIgnoreCase("Set-Cookie2"))) {
                for (String cookie : header.getValue()) {
                    mWebkitCookieManager.setCookie(url, cookie);
                }
            }
        }
    }

    @Override
    public Map<String, List<String>> get(URI uri, Map<String, List<String>> requestHeaders) throws IOException {
        // The request headers are not read; the result holds only a Cookie entry, or is empty when
        // the WebView has no cookie for the URI.
        Map<String, List<String>> result = new HashMap<>();
        String cookie = uri == null ? null : mWebkitCookieManager.getCookie(uri.toString());
        if (cookie != null) {
            result.put("Cookie", Collections.singletonList(cookie));
        }
        return result;
    }
}
