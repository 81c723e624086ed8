package org.fenvelio.xcommon.mem;

import java.util.concurrent.atomic.AtomicReference;

import org.fenvelio.xcommon.base.XType;

/**
 * The class <code>Type</code> is type of memory unit
 *
 */
class Type extends XType {

    // kb
    public static final int KB = 1;
    // MB
    public static final int MB = 2;
    // gb
    public static final int GB = 3;
    // tb
    public static final int TB = 4;

    /**
     * Gets inst of class, created lazily on first call
     *
     * @return object of class
     */
    public static Type getInst() {
        Object value = inst.get();
        if (value == null) {
            // The second read inside the lock stops two threads that both saw null from each
            // creating and storing an instance.
            synchronized (inst) {
                value = inst.get();
                if (value == null) {
                    final Type actualValue = new Type();
                    value = actualValue == null ? inst : actualValue;
                    inst.set(value);
                }
            }
        }
        // A stored holder stands for a null instance and is mapped back to null.
        return (Type) (value == inst ? null : value);
    }

    // Holder of the lazily created instance
    private static final AtomicReference<Object> inst = new AtomicReference<>();
}
