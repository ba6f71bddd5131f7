// Stand-in for ExoPlayer 2's DefaultTrackSelector (a media renderer, not rebuilt here): only
// fills the factory's parameter.
package com.google.android.exoplayer2.trackselection;

public class DefaultTrackSelector {
    public DefaultTrackSelector() {
    }
}
