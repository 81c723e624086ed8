/*
 * Tests XMath vector helpers. Methods without InPlace return a new array and leave their input
 * alone; the InPlace forms overwrite their first argument and return that same array. pow(2, 31)
 * exceeds the int range and gives Integer.MAX_VALUE, and argMax picks the first index of a tie.
 */
package org.fenvelio.xcommon.math;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

class XMathTest {

    @Test
    void vectors() {
        assertEquals(8, XMath.pow(2, 3));
        assertEquals(Integer.MAX_VALUE, XMath.pow(2, 31));
        // Manhattan length sums absolute values, 3 + 4 = 7; the Euclidean check below is sqrt(9 +
        // 16) = 5.
        assertEquals(7.0, XMath.computeLengthManhattan(new double[] { 3, -4 }));
        assertEquals(5.0, XMath.computeLengthEuclid(new double[] { 3, -4 }));
        double[] arr = { 3, 4 };
        // L2 divides by 5, giving 0.6 and 0.8, and arr still holds 3, 4 afterward.
        assertArrayEquals(new double[] { 0.6, 0.8 }, XMath.normalizeL2(arr), 1e-9);
        assertArrayEquals(new double[] { 3, 4 }, arr);
        // L1 divides by 3 + 4 = 7.
        assertArrayEquals(new double[] { 3 / 7.0, 4 / 7.0 }, XMath.normalizeL1(arr), 1e-9);
        assertSame(arr, XMath.normalizeL1InPlace(arr));
        assertArrayEquals(new double[] { 3 / 7.0, 4 / 7.0 }, arr, 1e-9);
        assertArrayEquals(new double[] { 0.6, 0.8 }, XMath.normalizeL2InPlace(new double[] { 3, 4 }), 1e-9);
        assertEquals(0.5, XMath.sigmoid(0.0));
        assertEquals(Math.tanh(0.7), XMath.tanh(0.7), 1e-12);
        // Two entries tie at 5, and index 1, the first of them, wins.
        assertEquals(1, XMath.argMax(new double[] { 1, 5, 5 }));
        assertEquals(11.0, XMath.dot(new double[] { 1, 2 }, new double[] { 3, 4 }));
        double[] a = { 6, 8 };
        double[] b = { 2, 4 };
        assertArrayEquals(new double[] { 8, 12 }, XMath.add(a, b));
        assertArrayEquals(new double[] { 4, 4 }, XMath.sub(a, b));
        // mul and div work element by element: 6*2, 8*4 and then 6/2, 8/4.
        assertArrayEquals(new double[] { 12, 32 }, XMath.mul(a, b));
        assertArrayEquals(new double[] { 3, 2 }, XMath.div(a, b));
        assertSame(a, XMath.addInPlace(a, b));
        assertArrayEquals(new double[] { 8, 12 }, a);
        // a now holds 8, 12 from addInPlace, so dividing by 2, 4 gives 4, 3.
        assertArrayEquals(new double[] { 4, 3 }, XMath.divInPlace(a, b));
    }
}
