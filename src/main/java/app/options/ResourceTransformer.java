/*
 * A Key that transforms a Resource toward an output size, so the transformation can also feed a
 * cache digest.
 */
package app.options;

import android.content.Context;

import androidx.annotation.NonNull;

import engine.Resource;

public interface ResourceTransformer<T> extends Key {

    Resource<T> transform(@NonNull Context context, @NonNull Resource<T> resource, int outWidth,
                          int outHeight);

}
