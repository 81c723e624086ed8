/*
 * Integer codes for memory size units, from KB as 1 to TB as 4.
 */
package org.fenvelio.xcommon.memory;

/**
 * Common unit.
 */
class Type {
    static final int KB = 1;
    static final int MB = 2;
    static final int GB = 3;
    static final int TB = 4;
}
