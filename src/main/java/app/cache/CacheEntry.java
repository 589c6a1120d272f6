package app.cache;

import com.bumptech.glide.manager.o_2;

import java.io.File;

/**
 * A cache entry with one clean file and one temporary file per value.
 */
public final class CacheEntry {

    /** One length per value of this entry. */
    public final long[] lengths;
    /** The key of this entry, used as prefix of its file names. */
    public final String key;
    /** The cache this entry belongs to. */
    public final DiskCache cache;
    public boolean readable;
    public o_2 currentEditor;

    public final File[] cleanFiles;

    public final File[] dirtyFiles;

    public CacheEntry(DiskCache cache, String key) {
        this.cache = cache;
        this.key = key;
        // Each of the three arrays has one slot per value, sized by the cache's value count.
        this.lengths = new long[cache.valueCount];
        cleanFiles = new File[cache.valueCount];
        dirtyFiles = new File[cache.valueCount];

        // One builder is reused for the names "key.i" and "key.i.tmp".
        StringBuilder fileBuilder = new StringBuilder(key).append('.');
        // Length of "key.". Resetting to it for each value gives, for key "abc" and two values,
        // abc.0, abc.0.tmp, abc.1 and abc.1.tmp.
        int truncateTo = fileBuilder.length();
        for (int i = 0; i < cache.valueCount; i++) {
            fileBuilder.append(i);
            cleanFiles[i] = new File(cache.directory, fileBuilder.toString());
            fileBuilder.append(".tmp");
            dirtyFiles[i] = new File(cache.directory, fileBuilder.toString());
            fileBuilder.setLength(truncateTo);
        }
    }

    /** Returns the lengths as decimal numbers, each preceded by a space. */
    public final String serializeLengths() {
        // Lengths {12, 0} give " 12 0". An entry with no values gives an empty string.
        StringBuilder result = new StringBuilder();
        for (long size : lengths) {
            result.append(' ').append(size);
        }
        return result.toString();
    }
}
