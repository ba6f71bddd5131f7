// Stand-in for ExoPlayer 2's DefaultRenderersFactory (a media renderer, not rebuilt here): no
// renderers exist, so this only fills the factory's parameter.
package com.google.android.exoplayer2;

import android.content.Context;

public class DefaultRenderersFactory {
    public DefaultRenderersFactory(Context context) {
    }
}
