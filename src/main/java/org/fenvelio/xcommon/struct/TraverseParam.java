/*
 * Lombok-built holder of one object plus optional select, map and filter callbacks, any of which
 * may be left null.
 */
package org.fenvelio.xcommon.struct;

import lombok.Builder;
import lombok.Getter;

import org.fenvelio.xcommon.function.XFunction2;

@Builder
@Getter
class TraverseParam<T> {
    T obj;
    XFunction2<Object, Object, Boolean> select;
    XFunction2<Object, Object, Object> map;
    XFunction2<Object, Integer, Boolean> filter;
}
