// Stand-in for ExoPlayer 2's TrackSelectionArray (a media renderer, not rebuilt here): a type
// for the listener's signature only; the stand-in player never reports one.
package com.google.android.exoplayer2.trackselection;

public class TrackSelectionArray {
}
