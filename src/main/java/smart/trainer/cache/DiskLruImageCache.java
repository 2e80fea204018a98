package smart.trainer.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.jakewharton.disklrucache.DiskLruCache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Bitmap cache on disk, in the subfolder uniqueName of the app's cache directory. Bitmaps are
 * stored with the compress format and quality given at construction.
 */
public class DiskLruImageCache implements ImageCacheint {

	private static final int APP_VERSION = 1;
	private static final int VALUE_COUNT = 1;

	private DiskLruCache mDiskCache;
	private Bitmap.CompressFormat mCompressFormat;
	private int mCompressQuality;

	public DiskLruImageCache(Context context, String uniqueName, int diskCacheSize,
			Bitmap.CompressFormat compressFormat, int quality) {
		mCompressFormat = compressFormat;
		mCompressQuality = quality;
		try {
			mDiskCache = DiskLruCache.open(new File(context.getCacheDir(), uniqueName), APP_VERSION,
					VALUE_COUNT, diskCacheSize);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void putBitmap(String key, Bitmap bitmap) {
		try {
			DiskLruCache.Editor editor = mDiskCache.edit(key);
			if (editor == null) {
				return;
			}
			OutputStream out = editor.newOutputStream(0);
			boolean written = bitmap.compress(mCompressFormat, mCompressQuality, out);
			out.close();
			if (written) {
				editor.commit();
			} else {
				editor.abort();
			}
			mDiskCache.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Answers null when nothing is stored under the key, also for a key the cache can't hold,
	 * such as "".
	 */
	@Override
	public Bitmap getBitmap(String key) {
		try {
			DiskLruCache.Snapshot snapshot = mDiskCache.get(key);
			if (snapshot == null) {
				return null;
			}
			InputStream in = snapshot.getInputStream(0);
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			snapshot.close();
			return bitmap;
		} catch (Exception e) {
			return null;
		}
	}

	public void clearCache() {
		try {
			File directory = mDiskCache.getDirectory();
			long maxSize = mDiskCache.getMaxSize();
			mDiskCache.delete();
			mDiskCache = DiskLruCache.open(directory, APP_VERSION, VALUE_COUNT, maxSize);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
