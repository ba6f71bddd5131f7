// Stand-in for ExoPlayer 2's HlsMediaSource (a media renderer, not rebuilt here): keeps the
// playlist uri and the data source factory that the stand-in player reads it through.
package com.google.android.exoplayer2.source.hls;

import android.net.Uri;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DataSource;

public final class HlsMediaSource implements MediaSource {
    private final Uri mUri;
    private final DataSource.Factory mDataSourceFactory;

    private HlsMediaSource(Uri uri, DataSource.Factory dataSourceFactory) {
        mUri = uri;
        mDataSourceFactory = dataSourceFactory;
    }

    public Uri getUri() {
        return mUri;
    }

    public DataSource.Factory getDataSourceFactory() {
        return mDataSourceFactory;
    }

    public static final class Factory {
        private final DataSource.Factory mDataSourceFactory;

        public Factory(DataSource.Factory dataSourceFactory) {
            mDataSourceFactory = dataSourceFactory;
        }

        public HlsMediaSource createMediaSource(Uri uri) {
            return new HlsMediaSource(uri, mDataSourceFactory);
        }
    }
}
