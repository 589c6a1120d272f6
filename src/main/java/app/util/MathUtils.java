package app.util;

import android.graphics.PointF;

import content.NamedLayer;

import keypath.KeyPath;

import numeric.FloatOps;

import java.util.ArrayList;

/**
 * Shared mutable PointF; every caller sees and changes the same instance.
 */
public abstract class MathUtils {
    public static final PointF scratchPoint = new PointF();

    public static float lerp(float a, float b, float f) {
        return FloatOps.combine(b, a, f, a);
    }

    /**
     * Clamps f into [f2, f3]. Max is applied last, so if f2 > f3 the result is always f2.
     */
    public static float clamp(float f, float f2, float f3) {
        return Math.max(f2, Math.min(f3, f));
    }

    // Floor-based modulo on the values truncated to int.
    public static int floorMod(float f, float f2) {
        int i = (int) f;
        int i2 = (int) f2;
        int i3 = i / i2;
        // Steps the quotient down when signs differ and the division is inexact, so the result
        // takes the divisor's sign: floorMod(-3, 5) gives 2, not -3. A divisor that truncates to 0
        // throws ArithmeticException.
        return i - ((((i ^ i2) >= 0) || (i % i2) == 0) ? i3 : i3 - 1) * i2;
    }

    public static PointF addPoints(PointF pointF, PointF pointF2) {
        return new PointF(pointF.x + pointF2.x, pointF.y + pointF2.y);
    }

    public static void addMatchingKeyPath(KeyPath keyPath, int i, ArrayList arrayList, KeyPath keyPath2, NamedLayer namedLayer) {
        if (keyPath.matches(i, namedLayer.getName())) {
            String name = namedLayer.getName();
            // Throws NullPointerException here if keyPath2 is null, before any copy is made.
            keyPath2.getClass();
            KeyPath keyPath3 = new KeyPath(keyPath2);
            keyPath3.keys.add(name);
            KeyPath keyPath4 = new KeyPath(keyPath3);
            keyPath4.resolvedElement = namedLayer;
            arrayList.add(keyPath4);
        }
    }
}
