/*
 * Contract for writing a resource to a file under given Options. The boolean reports whether
 * encoding succeeded.
 */
package app.options;

import androidx.annotation.NonNull;

import java.io.File;

public interface FileEncoder {

    boolean encode(@NonNull Object resource, @NonNull File file, @NonNull Options options);
}
