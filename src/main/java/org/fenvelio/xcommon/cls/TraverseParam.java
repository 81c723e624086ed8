/*
 * Bundles an object with optional select, map and filter callbacks for one traversal.
 */
package org.fenvelio.xcommon.cls;

import lombok.Getter;

import org.fenvelio.xcommon.function.XFunction2;

@lombok.Builder
@Getter
class TraverseParam<T> {
    T obj;
    XFunction2<Object, Object, Boolean> select;
    XFunction2<Object, Object, Object> map;
    XFunction2<Object, Integer, Boolean> filter;
}
