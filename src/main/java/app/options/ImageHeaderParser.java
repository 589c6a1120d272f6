/*
 * Contract for reading an image's type and EXIF-style orientation from its header, offered for
 * both an InputStream and a ByteBuffer. The orientation methods also receive an ArrayPool to draw
 * working byte arrays from. All four methods may throw IOException on unreadable input.
 */
package app.options;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.ImageHeaderParser$ImageType;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import recycle.ArrayPool;

public interface ImageHeaderParser {

    ImageHeaderParser$ImageType getType(@NonNull InputStream is) throws IOException;

    ImageHeaderParser$ImageType getType(@NonNull ByteBuffer byteBuffer) throws IOException;

    int getOrientation(@NonNull InputStream is, @NonNull ArrayPool byteArrayPool)
            throws IOException;

    int getOrientation(@NonNull ByteBuffer byteBuffer, @NonNull ArrayPool byteArrayPool)
            throws IOException;

}
