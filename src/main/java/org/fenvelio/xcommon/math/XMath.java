/*
 * Static numeric helpers for scalars and double arrays: powers, L1 and L2 lengths, normalization,
 * sigmoid and tanh, argmax, dot product and element-wise arithmetic. Normalizing passes a length
 * function to normalize, which divides every element by that length; the four arithmetic
 * operations each hand a lambda to computeVector. InPlace variants overwrite and return their
 * first array, while the others allocate a new result. Sizes come from the first array, so the
 * second must be at least as long.
 */
package org.fenvelio.xcommon.math;

import lombok.NonNull;

import org.fenvelio.xcommon.function.XFunction;
import org.fenvelio.xcommon.function.XFunction2;
import org.fenvelio.xcommon.system.X;

public final class XMath {

    /**
     * Computed in double and then narrowed, so a fractional result truncates toward zero and an
     * overflow saturates: pow(2, -1) gives 0, and pow(2, 31) gives Integer.MAX_VALUE.
     */
    public static int pow(int a, int b) {
        return (int) Math.pow(a, b);
    }

    /**
     * The result passes through double, so values beyond 2^53 can lose low-order digits before the
     * cast.
     */
    public static long pow(long a, long b) {
        return (long) Math.pow(a, b);
    }

    public static float pow(float a, double b) {
        return (float) Math.pow(a, b);
    }

    public static double pow(double a, double b) {
        return Math.pow(a, b);
    }

    public static double pow(Integer a, int b) {
        return Math.pow(a, b);
    }

    public static double computeLengthManhattan(@NonNull double[] vec) {
        double sum = 0.0;
        for (int i = 0; i < vec.length; i++) {
            sum += Math.abs(vec[i]);
        }
        return sum;
    }

    public static double computeLengthEuclid(@NonNull double[] vec) {
        double sum = 0.0;
        for (int i = 0; i < vec.length; i++) {
            double value = vec[i];
            sum += value * value;
        }
        return Math.sqrt(sum);
    }

    /**
     * The length is computed once, before any element is written, which lets arrOutput be the same
     * array as arrInput. For example, [3, 4] under the Euclidean length is divided by 5, giving
     * [0.6, 0.8]. An all-zero vector has length 0 and becomes all NaN.
     */
    public static double[] normalize(@NonNull double[] arrInput, @NonNull double[] arrOutput,
                                     @NonNull XFunction<double[], Double> computeLength) {
        double normValue = computeLength.apply(arrInput);
        X.repeat(arrInput.length, i -> arrOutput[i] = arrInput[i] / normValue);
        return arrOutput;
    }

    public static double[] normalizeL1(@NonNull double[] arr) {
        return normalize(arr, new double[arr.length], XMath::computeLengthManhattan);
    }

    public static double[] normalizeL1InPlace(@NonNull double[] arr) {
        return normalize(arr, arr, XMath::computeLengthManhattan);
    }

    public static double[] normalizeL2(@NonNull double[] arr) {
        return normalize(arr, new double[arr.length], XMath::computeLengthEuclid);
    }

    public static double[] normalizeL2InPlace(@NonNull double[] arr) {
        return normalize(arr, arr, XMath::computeLengthEuclid);
    }

    public static double sigmoid(@NonNull Double input) {
        // For a large negative input, exp overflows to infinity and the result is 0.0 rather than
        // NaN.
        return 1.0D / (1.0D + Math.exp(-input));
    }

    public static double tanh(@NonNull Double input) {
        // Computed as 2 * sigmoid(2x) - 1. An input of 0 gives 2 / 2 - 1 = 0.
        return 2.0D / (1 + Math.exp(-2.0D * input)) - 1.0D;
    }

    /**
     * The strict comparison keeps the first index on ties, so [1, 3, 3] gives 1. An empty or
     * all-NaN array returns 0.
     */
    public static int argMax(@NonNull double[] arr) {
        int idxMax = 0;
        double valMax = Double.NEGATIVE_INFINITY;
        for (int idx = 0; idx < arr.length; idx++) {
            double val = arr[idx];
            if (val > valMax) {
                valMax = val;
                idxMax = idx;
            }
        }
        return idxMax;
    }

    /**
     * Only arr1's length is looped over: a shorter arr2 throws ArrayIndexOutOfBoundsException, and
     * the extra elements of a longer arr2 are ignored.
     */
    public static double dot(@NonNull double[] arr1, @NonNull double[] arr2) {
        double product = 0.0D;
        int length = arr1.length;
        for (int i = 0; i < length; i++) {
            product += arr1[i] * arr2[i];
        }
        return product;
    }

    /**
     * Each index is read before it is written, so arrRes may alias arr1. The op receives boxed
     * Doubles, one box per element.
     */
    static double[] computeVector(@NonNull double[] arrRes, @NonNull double[] arr1, @NonNull double[] arr2,
                                  @NonNull XFunction2<Double, Double, Double> op) {
        X.repeat(arr1.length, i -> arrRes[i] = op.apply(arr1[i], arr2[i]));
        return arrRes;
    }

    public static double[] add(@NonNull double[] arr1, @NonNull double[] arr2) {
        double[] arrRes = new double[arr1.length];
        return computeVector(arrRes, arr1, arr2, (e1, e2) -> e1 + e2);
    }

    public static double[] addInPlace(@NonNull double[] arr1, @NonNull double[] arr2) {
        return computeVector(arr1, arr1, arr2, (e1, e2) -> e1 + e2);
    }

    public static double[] mul(@NonNull double[] arr1, @NonNull double[] arr2) {
        double[] arrRes = new double[arr1.length];
        return computeVector(arrRes, arr1, arr2, (e1, e2) -> e1 * e2);
    }

    public static double[] mulInPlace(@NonNull double[] arr1, @NonNull double[] arr2) {
        return computeVector(arr1, arr1, arr2, (e1, e2) -> e1 * e2);
    }

    public static double[] sub(@NonNull double[] arr1, @NonNull double[] arr2) {
        double[] arrRes = new double[arr1.length];
        return computeVector(arrRes, arr1, arr2, (e1, e2) -> e1 - e2);
    }

    public static double[] subInPlace(@NonNull double[] arr1, @NonNull double[] arr2) {
        return computeVector(arr1, arr1, arr2, (e1, e2) -> e1 - e2);
    }

    /**
     * Dividing by a zero element yields infinity or NaN instead of throwing.
     */
    public static double[] div(@NonNull double[] arr1, @NonNull double[] arr2) {
        double[] arrRes = new double[arr1.length];
        return computeVector(arrRes, arr1, arr2, (e1, e2) -> e1 / e2);
    }

    public static double[] divInPlace(@NonNull double[] arr1, @NonNull double[] arr2) {
        return computeVector(arr1, arr1, arr2, (e1, e2) -> e1 / e2);
    }
}
