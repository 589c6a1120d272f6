/*
 * A FileEncoder that also reports, per Options, which encode strategy applies.
 */
package app.options;

import androidx.annotation.NonNull;

public interface ResourceEncoder<T> extends FileEncoder {
    int getEncodeStrategy(@NonNull Options options);
}
