package kr.cylevia.recognitionlib.image;

import android.util.LruCache;

/**
 * Thumbnail drawables by document id. The least recently used entries are dropped beyond
 * MAX_ENTRIES.
 */
public class DrawableCache {
    public static final int MAX_ENTRIES = 100;

    public final LruCache<Integer, FastBitmapDrawable> cache = new LruCache<>(MAX_ENTRIES);

    public void put(int id, FastBitmapDrawable drawable) {
        cache.put(id, drawable);
    }

    public FastBitmapDrawable get(int id) {
        return cache.get(id);
    }
}
