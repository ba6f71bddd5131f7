package vn.lanlevia.network;

import android.webkit.CookieManager;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;

/**
 * Makes the player's HTTP data sources, sending the app's User-Agent and the WebView's cookies for
 * the stream's URL, so a stream is fetched in the same session as the page that opened it.
 */
public class LanleviaHttpDataSourceFactory implements DataSource.Factory {

    private final String mUserAgent;
    private final String mUrl;

    public LanleviaHttpDataSourceFactory(String userAgent, String url) {
        mUserAgent = userAgent;
        mUrl = url;
    }

    @Override
    public DataSource createDataSource() {
        DefaultHttpDataSource dataSource = new DefaultHttpDataSource(mUserAgent);
        String cookies = CookieManager.getInstance().getCookie(mUrl);
        if (cookies != null) {
            dataSource.setRequestProperty("Cookie", cookies);
        }
        return dataSource;
    }
}
