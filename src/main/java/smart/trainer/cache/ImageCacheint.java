package smart.trainer.cache;

import android.graphics.Bitmap;

/**
 * Interface for an image cache. An ImageCache should only be concerned with
 * storing and retrieving bitmaps to/from the cache.
 */
public interface ImageCacheint {

    /**
     * Stores the bitmap under the data string that getBitmap reads back.
     */
    public void putBitmap(String data, Bitmap bitmap);

    public Bitmap getBitmap(String data);
}
