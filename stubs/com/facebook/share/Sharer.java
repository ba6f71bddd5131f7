// Stand-in for the Facebook SDK's Sharer (a sharing service, not rebuilt here): only the result
// type that share callbacks are typed with.
package com.facebook.share;

public interface Sharer {
    class Result {
    }
}
