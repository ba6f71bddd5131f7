// Stand-in for ExoPlayer 2's Timeline (a media renderer, not rebuilt here): a type for the listener's
// signature only; the stand-in player never reports one.
package com.google.android.exoplayer2;

public class Timeline {
}
