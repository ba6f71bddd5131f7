package vn.lanlevia.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;

import com.captechconsulting.captechbuzz.model.images.ImageCacheManager;

public class ResourceHelper {

    private static ImageCacheManager sImageCacheManager;

    /**
     * The app's one image cache, sized at an eighth of the memory the process may use.
     */
    public static synchronized ImageCacheManager getImageCacheManager(Context context) {
        if (sImageCacheManager == null) {
            sImageCacheManager = new ImageCacheManager((int) (Runtime.getRuntime().maxMemory() / 8));
        }
        return sImageCacheManager;
    }

    /**
     * The drawable's size in pixels on this screen, as (width, height).
     */
    public static Pair<Integer, Integer> getDrawableSize(Context context, int resId) {
        Drawable drawable = ContextCompat.getDrawable(context, resId);
        return new Pair<>(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
    }

    public static Bitmap getScaledImage(Bitmap bitmap, int width, int height) {
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }
}
