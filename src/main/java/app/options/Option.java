/*
 * Names a typed setting by a non-empty string key, carries its default value, and holds the
 * KeyUpdater that decides how the setting enters a digest. Equality and hashing use the key alone,
 * so two options with the same key but different defaults act as the same map key. keyBytes caches
 * the encoded key and is filled lazily by Options.
 */
package app.options;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class Option<T> {
  public final T value;
  public final KeyUpdater<T> updater;
  public final String key;

  @Nullable
  public volatile byte[] keyBytes;

  /**
   * Uses the no-op updater, so an option made here never changes a digest.
   */
  public static <T> Option<T> create(@Nullable T defaultValue, @NonNull String key) {
    return new Option<>(key, defaultValue, Option.<T>emptyUpdater());
  }

  public Option(@NonNull String key, @NonNull T value, @NonNull KeyUpdater<T> keyUpdater) {
    if (TextUtils.isEmpty(key)) {
      throw new IllegalArgumentException("Must not be null or empty");
    }
    this.key = key;
    this.value = value;
    this.updater = keyUpdater;
  }

  @SuppressWarnings("unchecked")
  @Override
  public boolean equals(@Nullable Object o) {
    if (o instanceof Option) {
      Option<?> other = (Option<?>) o;
      return key.equals(other.key);
    }
    return false;
  }

  @Override
  public int hashCode() {
    return key.hashCode();
  }

  @Override
  public String toString() {
    return "Option{"
        + "key='" + key + '\'' + '}';
  }

  @NonNull
  @SuppressWarnings("unchecked")
  private static <T> KeyUpdater<T> emptyUpdater() {
    return (KeyUpdater<T>) EMPTY_UPDATER;
  }

  public static final KeyUpdater<Object> EMPTY_UPDATER =
      (keyBytes, value, messageDigest) -> {};
}
