/*
 * Lock striping: 128 monitor objects are created up front, and get maps any object to one of them
 * by hash code. Objects whose hashes fall in the same stripe share a monitor.
 */
package org.fenvelio.xcommon.lock;

import java.util.HashMap;
import java.util.Map;

import lombok.NonNull;

import org.fenvelio.xcommon.system.X;

public final class XLock {
    static final int NUM_LOCK = 128;

    final Map<Integer, Object> mapLock = new HashMap<>();

    public XLock() {
        X.repeat(NUM_LOCK, i -> mapLock.put(i, new Object()));
    }

    public Object get(@NonNull Object obj) {
        int code = obj.hashCode();
        // Taking abs after % keeps the key in 0..127. For example, a hash of -130 gives -2, then
        // 2.
        code = Math.abs(code % NUM_LOCK);
        Integer key = code % NUM_LOCK;
        return mapLock.get(key);
    }
}
