package org.fenvelio.xcommon.tool;

import java.util.HashMap;
import java.util.Map;

import lombok.NonNull;

//***********************/
//    XLock Map
//***********************/
// multi-thread lock by idx
public final class XLockMap
{
    //=================
    // Para
    //=================
    // lock num
    private final static int NUM_LOCK = 128;

    //=================
    // store
    //=================
    // {idx_lock : lock}
    private final Map<Integer, Object> mapLock = new HashMap<>();

    //=================
    // Func
    //=================
    // constructor
    public XLockMap()
    {
        // init new openlock of every idx
        for (int idxLock = 0; idxLock < NUM_LOCK; ++idxLock)
        {
            // # valid: idx to openlock
            mapLock.put(idxLock, new Object());
        }
    }

    // get lock by obj
    public Object get(@NonNull Object obj)
    {
        // get idx by obj (non-negative, also for negative hash codes)
        Integer key = Math.floorMod(obj.hashCode(), NUM_LOCK);

        // return open lock
        return mapLock.get(key);
    }
}
