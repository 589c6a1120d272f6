/*
 * Graphics helpers for path trimming, matrix scale, canvas layers, display density and quiet
 * closing. trimPath and getMatrixScale get their PathMeasure, Paths and float array from the
 * static ScratchLocal fields rather than allocating new ones.
 */
package app.util;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RectF;

import com.airbnb.lottie.c;

import scratch.ScratchLocal;

import java.io.Closeable;

public abstract class Utils2 {
    public static final ScratchLocal measureLocal = new ScratchLocal(1);
    public static final ScratchLocal pathLocal = new ScratchLocal(2);
    public static final ScratchLocal tempPathLocal = new ScratchLocal(3);
    public static final ScratchLocal matrixLocal = new ScratchLocal(4);
    public static final float HALF_SQRT2 = (float) (Math.sqrt(2.0) / 2.0);
    /**
     * The value -1 means "not read yet". getDensity fills it once from the system display metrics
     * and returns the cached value after that.
     */
    public static float density = -1f;

    /**
     * Maps the segment from (0,0) to (√2/2, √2/2), which has length 1, and returns its mapped
     * length. For example, a uniform scale of 3 maps it to about (2.12, 2.12), giving length 3.
     * Translation cancels out because both points shift by the same amount.
     */
    public static float getMatrixScale(Matrix matrix) {
        float[] points = (float[]) matrixLocal.get();
        points[3] = HALF_SQRT2;
        points[2] = HALF_SQRT2;
        points[1] = 0.0f;
        points[0] = 0.0f;
        matrix.mapPoints(points);
        return (float) Math.hypot(points[2] - points[0], points[3] - points[1]);
    }
    /**
     * Replaces path with the part lying between fractions start and end of its length, shifted by
     * offset of the length, wrapping past the end back to the start.
     */
    public static void trimPath(Path path, float start, float end, float offset) {
        PathMeasure pathMeasure = (PathMeasure) measureLocal.get();
        Path trimmedPath = (Path) pathLocal.get();
        Path extraPath = (Path) tempPathLocal.get();
        pathMeasure.setPath(path, false);
        float length = pathMeasure.getLength();
        // The path is left unchanged in three cases: start 1 with end 0, a path shorter than 1
        // unit, or a span within 0.01 of the whole length.
        if (start != 1.0f || end != 0.0f) {
            if (!(length < 1.0f) && !(Math.abs((end - start) - 1.0f) < 0.01d)) {
                float startLength = start * length;
                float endLength = end * length;
                float min = Math.min(startLength, endLength);
                float max = Math.max(startLength, endLength);
                float offsetLength = offset * length;
                float newStart = min + offsetLength;
                // Example: length 100, start 0.2, end 0.5, offset 0.9 gives 110..140. Both are at
                // or past the length, so both wrap to 10..40.
                float newEnd = max + offsetLength;
                // Wrap segment bounds back into [0, length).
                if (newStart >= length && newEnd >= length) {
                    // floorMod truncates its arguments to int, so wrapped bounds lose any
                    // fractional part.
                    float wrappedStart = MathUtils.floorMod(newStart, length);
                    newEnd = MathUtils.floorMod(newEnd, length);
                    newStart = wrappedStart;
                }
                if (newStart < 0.0f) {
                    newStart = MathUtils.floorMod(newStart, length);
                }
                if (newEnd < 0.0f) {
                    newEnd = MathUtils.floorMod(newEnd, length);
                }
                // Equal bounds mean an empty segment, so the path is cleared instead.
                if (newStart == newEnd) {
                    path.reset();
                    c.a();
                    return;
                }
                // A segment that wraps is expressed with a negative start. For example, 80..20
                // becomes -20..20.
                if (newStart >= newEnd) {
                    newStart -= length;
                }
                trimmedPath.reset();
                pathMeasure.getSegment(newStart, newEnd, trimmedPath, true);
                // Pieces past either end are fetched separately and appended. An end beyond the
                // length adds 0..end%length. A negative start adds start+length..length.
                if (newEnd > length) {
                    extraPath.reset();
                    pathMeasure.getSegment(0.0f, newEnd % length, extraPath, true);
                    trimmedPath.addPath(extraPath);
                } else if (newStart < 0.0f) {
                    extraPath.reset();
                    pathMeasure.getSegment(newStart + length, length, extraPath, true);
                    trimmedPath.addPath(extraPath);
                }
                path.set(trimmedPath);
                c.a();
                return;
            }
            c.a();
            return;
        }
        c.a();
    }

    /**
     * Null is ignored, RuntimeExceptions are rethrown unchanged, and checked close failures are
     * swallowed.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
            }
        }
    }

    public static float getDensity() {
        if (density == -1f) {
            density = Resources.getSystem().getDisplayMetrics().density;
        }
        return density;
    }

    /**
     * The layer stays on the canvas save stack until the caller restores it.
     */
    public static void saveLayer(Canvas canvas, RectF bounds, Paint paint) {
        canvas.saveLayer(bounds, paint);
        c.a();
    }
}
