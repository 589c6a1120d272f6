/*
 * Maps Option keys to chosen values and serves as a Key: equality and hash come from the map
 * contents, and updateDiskCacheKey passes every entry through its option's updater. getOptionValue
 * falls back to the option's default when no value is stored.
 */
package app.options;

import androidx.annotation.NonNull;

import java.security.MessageDigest;

import util.ValueArrayMap;

public final class Options implements Key {

    public final ValueArrayMap<Option<?>, Object> values = new ValueArrayMap<>();

    @NonNull
    @SuppressWarnings("unchecked")
    public <T> T getOptionValue(@NonNull Option<T> option) {
        // Tests containsKey rather than checking get for null, so a null stored explicitly is
        // returned as null instead of being replaced by the default.
        return values.containsKey(option) ? (T) values.get(option) : option.value;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Options) {
            Options other = (Options) o;
            return values.equals(other.values);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }

    @Override
    public String toString() {
        return "Options{" + "values=" + values + '}';
    }

    @SuppressWarnings("unchecked")
    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        for (int i = 0; i < values.size(); i++) {
            Option<?> option = values.keyAt(i);
            Object value = values.valueAt(i);

            KeyUpdater<Object> keyUpdater= (KeyUpdater<Object>) option.updater;
            // 键字节懒加载并缓存在 Option 上
            if (option.keyBytes == null) {
                option.keyBytes = option.key.getBytes(Key.CHARSET);
            }
            keyUpdater.updateDigest(option.keyBytes, value, messageDigest);
        }
    }
}
