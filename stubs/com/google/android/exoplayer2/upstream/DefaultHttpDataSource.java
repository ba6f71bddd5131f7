// Stand-in for ExoPlayer 2's DefaultHttpDataSource (a media renderer, not rebuilt here): a plain
// HTTP GET over java.net.HttpURLConnection, with the user agent and any request properties.
package com.google.android.exoplayer2.upstream;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

public class DefaultHttpDataSource implements DataSource {
    /**
     * Both timeouts are 15 s here; the library's defaults are 8 s each.
     */
    private static final int TIMEOUT_MS = 15000;

    private final String mUserAgent;
    private final Map<String, String> mRequestProperties = new LinkedHashMap<>();
    private HttpURLConnection mConnection;
    private InputStream mInput;

    public DefaultHttpDataSource(String userAgent) {
        mUserAgent = userAgent;
    }

    public void setRequestProperty(String name, String value) {
        synchronized (mRequestProperties) {
            mRequestProperties.put(name, value);
        }
    }

    @Override
    public long open(DataSpec dataSpec) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(dataSpec.uri.toString()).openConnection();
        connection.setRequestMethod("GET");
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        if (mUserAgent != null) {
            connection.setRequestProperty("User-Agent", mUserAgent);
        }
        synchronized (mRequestProperties) {
            for (Map.Entry<String, String> property : mRequestProperties.entrySet()) {
                connection.setRequestProperty(property.getKey(), property.getValue());
            }
        }
        int code = connection.getResponseCode();
        if (code < 200 || code > 299) {
            connection.disconnect();
            // A non-2xx answer gives a plain IOException here; the library throws
            // HttpDataSource.InvalidResponseCodeException, which also carries the code and
            // headers.
            throw new IOException("HTTP " + code + " for " + dataSpec.uri);
        }
        mConnection = connection;
        mInput = connection.getInputStream();
        return connection.getContentLengthLong();
    }

    @Override
    public int read(byte[] buffer, int offset, int readLength) throws IOException {
        if (mInput == null) {
            throw new IOException("not open");
        }
        if (readLength == 0) {
            return 0;
        }
        return mInput.read(buffer, offset, readLength);
    }

    @Override
    public void close() throws IOException {
        try {
            if (mInput != null) {
                mInput.close();
            }
        } finally {
            mInput = null;
            if (mConnection != null) {
                mConnection.disconnect();
                mConnection = null;
            }
        }
    }
}
