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

    public static float lerp(float a, float b, float fraction) {
        return FloatOps.combine(b, a, fraction, a);
    }

    /**
     * Clamps value into [min, max]. Max is applied last, so if min > max the result is always min.
     */
    public static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    // Floor-based modulo on the values truncated to int.
    public static int floorMod(float dividend, float divisor) {
        int x = (int) dividend;
        int y = (int) divisor;
        int quotient = x / y;
        // Steps the quotient down when signs differ and the division is inexact, so the result
        // takes the divisor's sign: floorMod(-3, 5) gives 2, not -3. A divisor that truncates to 0
        // throws ArithmeticException.
        return x - ((((x ^ y) >= 0) || (x % y) == 0) ? quotient : quotient - 1) * y;
    }

    public static PointF addPoints(PointF a, PointF b) {
        return new PointF(a.x + b.x, a.y + b.y);
    }

    public static void addMatchingKeyPath(KeyPath keyPath, int depth, ArrayList accumulator, KeyPath currentPartialKeyPath, NamedLayer namedLayer) {
        if (keyPath.matches(depth, namedLayer.getName())) {
            String name = namedLayer.getName();
            // Throws NullPointerException here if currentPartialKeyPath is null, before any copy is
            // made.
            currentPartialKeyPath.getClass();
            KeyPath extended = new KeyPath(currentPartialKeyPath);
            extended.keys.add(name);
            KeyPath resolved = new KeyPath(extended);
            resolved.resolvedElement = namedLayer;
            accumulator.add(resolved);
        }
    }
}
