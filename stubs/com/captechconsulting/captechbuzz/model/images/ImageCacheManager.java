// Stand-in for the CapTech Buzz sample's ImageCacheManager (an image cache class that is not
// served here): an in-memory bitmap cache by URL, bounded by the bitmaps' byte counts.
package com.captechconsulting.captechbuzz.model.images;

import android.graphics.Bitmap;
import android.util.LruCache;

public class ImageCacheManager {
    private final LruCache<String, Bitmap> mCache;

    public ImageCacheManager(int maxBytes) {
        mCache = new LruCache<String, Bitmap>(maxBytes) {
            @Override
            protected int sizeOf(String url, Bitmap bitmap) {
                return bitmap.getByteCount();
            }
        };
    }

    public boolean hasBitmap(String url) {
        return url != null && mCache.get(url) != null;
    }

    /** Null when the URL is not cached. */
    public Bitmap getBitmap(String url) {
        return url == null ? null : mCache.get(url);
    }

    /** A null URL or bitmap is ignored. */
    public void putBitmap(String url, Bitmap bitmap) {
        if (url != null && bitmap != null) {
            mCache.put(url, bitmap);
        }
    }
}
