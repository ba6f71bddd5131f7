// Stand-in for ExoPlayer 2's DefaultLoadControl (a media renderer, not rebuilt here): only
// fills the factory's parameter.
package com.google.android.exoplayer2;

public class DefaultLoadControl {
    public DefaultLoadControl() {
    }
}
