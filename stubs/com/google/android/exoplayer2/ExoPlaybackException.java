// Stand-in for ExoPlayer 2's ExoPlaybackException (a media renderer, not rebuilt here): wraps
// what went wrong while loading the playlist.
package com.google.android.exoplayer2;

public class ExoPlaybackException extends Exception {
    public ExoPlaybackException(Throwable cause) {
        super(cause);
    }
}
