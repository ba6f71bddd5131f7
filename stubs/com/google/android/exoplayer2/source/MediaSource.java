// Stand-in for ExoPlayer 2's MediaSource (a media renderer, not rebuilt here): a marker type;
// the stand-in player reads only HlsMediaSource.
package com.google.android.exoplayer2.source;

public interface MediaSource {
}
