// Stand-in for ExoPlayer 2's DataSource (a media renderer, not rebuilt here): the reader that
// the stand-in player fetches the playlist through.
package com.google.android.exoplayer2.upstream;

import java.io.IOException;

public interface DataSource {
    /** Returns the length in bytes, or -1 when it is not known. */
    long open(DataSpec dataSpec) throws IOException;

    /** Returns the number of bytes read, or -1 at the end. */
    int read(byte[] buffer, int offset, int readLength) throws IOException;

    void close() throws IOException;

    interface Factory {
        DataSource createDataSource();
    }
}
