/*
 * Tests whether a number lies in a closed range, comparing all three values as doubles.
 */
package org.fenvelio.xcommon.struct;

import lombok.NonNull;

import org.fenvelio.xcommon.system.XError;

public class XNumber {

    /**包含区间*/
    public static boolean in(@NonNull Number value, @NonNull Number left, @NonNull Number right) {

        // Reversed bounds throw instead of giving false; equal bounds still work, so in(3, 3, 3)
        // is true.
        if (left.doubleValue() > right.doubleValue()) {
            throw XError.init(String.format("Left %s > right %s", left, right));
        }

        if (value.doubleValue() < left.doubleValue()) return false;
        if (value.doubleValue() > right.doubleValue()) return false;
        return true;
    }
}
