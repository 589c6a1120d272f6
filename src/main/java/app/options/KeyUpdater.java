/*
 * Callback that feeds an option's key bytes and value into a MessageDigest, so that option
 * contributes to a cache key.
 */
package app.options;

import androidx.annotation.NonNull;

import java.security.MessageDigest;

public interface KeyUpdater<T> {
  void updateDigest(@NonNull byte[] keyBytes, @NonNull T value,
      @NonNull MessageDigest messageDigest);
}
