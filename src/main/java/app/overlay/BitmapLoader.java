/*
 * Decodes image files into bitmaps turned upright by their EXIF orientation tag. It can shrink
 * them by a power of two toward a requested size, and it keeps decoded bitmaps in one shared LRU
 * cache keyed by file name and bounded by bytes. decodeSampled gets the rotation from
 * orientationMatrix, which reads the tag through readOrientation. getCached and putCached each
 * create the cache on first use, so either can be called first.
 */
package app.overlay;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import androidx.collection.LruCache;

import java.io.IOException;

public final class BitmapLoader {

    public static final BitmapLoader INSTANCE = new BitmapLoader();

    /**
     * Stays null until the first getCached or putCached call; clearCache empties it but keeps the
     * instance.
     */
    public LruCache bitmapCache;

    /**
     * Returns the raw tag, or null when the file has none; only an IOException yields "1".
     */
    public final String readOrientation(String fileName) {

        try
        {
            ExifInterface exif = new ExifInterface(fileName);
            return exif.getAttribute(ExifInterface.TAG_ORIENTATION);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        return "1";
    }

    public Matrix orientationMatrix(final String fileName) {

        Matrix matrix = new Matrix();
        String orientation = readOrientation(fileName);

        // Only "3", "6" and "8" rotate, by 180, 90 and 270 degrees; null, "1" and any other value
        // give no rotation.
        if ("3".equals(orientation))
        {
            matrix.setRotate(180.0f);
        }
        else if ("6".equals(orientation))
        {
            matrix.setRotate(90.0f);
        }
        else if ("8".equals(orientation))
        {
            matrix.setRotate(270.0f);
        }
        else
        {
            matrix.setRotate(0.0f);
        }

        return matrix;
    }

    /**
     * Each entry is sized by its allocated bytes, so the maxSize passed in is a byte budget, not
     * an entry count.
     */
    public class BitmapCache extends LruCache
    {
        public BitmapCache(int maxSize)
        {
            super(maxSize);
        }

        public void onEntryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
            super.entryRemoved(evicted, key, oldValue, newValue);
        }

        public int sizeOfBitmap(String path, Bitmap bitmap)
        {
            return bitmap.getAllocationByteCount();
        }

        /**
         * These untyped LruCache callbacks cast to String keys and Bitmap values, so storing any
         * other types fails here with ClassCastException.
         */
        @Override
        public void entryRemoved(boolean evicted, Object key, Object oldValue, Object newValue)
        {
            onEntryRemoved(evicted, (String) key, (Bitmap) oldValue, (Bitmap) newValue);
        }

        @Override
        public int sizeOf(Object key, Object value)
        {
            return sizeOfBitmap((String) key, (Bitmap) value);
        }

    };

    public Bitmap getCached(String fileName) {

        if (bitmapCache == null) {
            // A quarter of the heap limit: with 256 MB available, about 64 MB of bitmaps are kept
            // before the least recently used are evicted.
            int maxMemory = (int) Runtime.getRuntime().maxMemory();
            bitmapCache = new BitmapCache(maxMemory / 4);
        }

        Bitmap bitmap = (Bitmap) this.bitmapCache.get(fileName);

        //recycled bitmap check
        if (bitmap != null && bitmap.isRecycled()) {
            bitmapCache.remove(fileName);
            return null;
        }

        return bitmap;
    }

    public void putCached(String fileName, Bitmap bitmap) {

        if (bitmapCache == null) {
            int maxMemory = (int) Runtime.getRuntime().maxMemory();
            bitmapCache = new BitmapCache(maxMemory / 4);
        }

        bitmapCache.put(fileName, bitmap);
    }

    public void clearCache() {
        if (bitmapCache != null) {
            bitmapCache.evictAll();
        }

        System.gc();
        System.runFinalization();
    }

    public Bitmap decodeSampled(final String fileName, final int width, final int height) {

        // A zero width or height means no downsampling: the whole file is decoded and only
        // rotated, and running out of memory returns null.
        if (width == 0 || height == 0) {
            try {
                Bitmap full = BitmapFactory.decodeFile(fileName);
                return full == null ? null : Bitmap.createBitmap(full, 0, 0, full.getWidth(), full.getHeight(), orientationMatrix(fileName), true);
            }
            catch (OutOfMemoryError e) {
                System.gc();
                System.runFinalization();
                e.printStackTrace();
                return null;
            }
        }

        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(fileName, options);

        // Finds the smallest power of two that brings either side down to its target. For a
        // 4000x3000 file and a 1000x1000 target, rate 2 gives 1000x750, so inSampleSize is 4 and
        // the height ends up below target.
        int rate = -1;
        do {
            rate++;
            int wr = options.outWidth >> rate;
            int hr = options.outHeight >> rate;

            if (wr <= width || hr <= height) {
                break;
            }
        } while (true);

        options.inSampleSize = (int) Math.pow(2.0d, rate);
        options.inJustDecodeBounds = false;
        options.inInputShareable = true;
        options.inPurgeable = true;
        // This is null when the file cannot be decoded, and then null is returned.
        final Bitmap temp = BitmapFactory.decodeFile(fileName, options);
        Bitmap res = null;
        if (temp != null) {
            res = Bitmap.createBitmap(temp, 0, 0, temp.getWidth(), temp.getHeight(), orientationMatrix(fileName), true);
        }

        return res;
	}
}
