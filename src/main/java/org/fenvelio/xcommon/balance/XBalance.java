/*
 * Hands out items of a fixed set in rotation and lets callers take items out of rotation for a
 * while. Items must be unique. With one item, get always returns it and nothing is queued or
 * scheduled. Otherwise get takes the head of the queue and puts it back at the tail, sleep moves
 * an item into a bounded sleep queue, and a background task returns one sleeping item per tick.
 * Close stops that task.
 */
package org.fenvelio.xcommon.balance;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.NonNull;
import lombok.val;

import org.fenvelio.xcommon.error.XError;
import org.fenvelio.xcommon.concurrent.XQueue;
import org.fenvelio.xcommon.concurrent.XSchedule;
import org.fenvelio.xcommon.struct.XSeq;
import org.fenvelio.xcommon.time.XTime;

public final class XBalance<V> implements AutoCloseable {

    final Set<V> set;
    final Boolean isSingle;
    V itemSingle;
    Set<V> setSleep;
    XQueue<V> queue;
    XQueue<V> queueSleep;
    XSchedule schedule;

    @SafeVarargs
    public XBalance(@NonNull V... arrItem) {
        List<V> lsItem = XSeq.newArrayList(arrItem);
        set = new HashSet<>(lsItem);
        val numItem = set.size();
        // A duplicate shrinks the set: items a, b, a give a set of 2 against a list of 3, so
        // construction fails.
        if (numItem < lsItem.size()) {
            throw XError.init("Item not unique");
        }
        isSingle = numItem == 1;
        if (isSingle) {
            itemSingle = arrItem[0];
            return;
        }
        setSleep = new HashSet<>();
        queue = new XQueue<>(numItem);
        // This is one slot fewer than the item count, and sleep refuses once it is full, so the
        // active queue never runs empty.
        queueSleep = new XQueue<>(numItem - 1);
        lsItem.forEach(i -> queue.put(i));
        // every second one sleeping item is moved back into rotation
        schedule = new XSchedule();
        schedule.delay(XTime.MS_SEC, () -> {
            val item = queueSleep.poll();
            if (item == null) {
                return;
            }
            synchronized (this) {
                queue.offer(item);
                setSleep.remove(item);
            }
        });
    }

    public XBalance(@NonNull Iterable<V> collItem) {
        this(XSeq.newArr(collItem));
    }

    public V get() {
        if (isSingle) {
            return itemSingle;
        }
        synchronized (this) {
            // Take and re-add run under the same lock as sleep and wake-up, so each get advances
            // the rotation by one.
            val item = queue.take();
            queue.add(item);
            return item;
        }
    }

    public boolean sleep(V item) {
        if (!set.contains(item)) {
            throw XError.init("Item invalid");
        }
        if (isSingle) {
            return false;
        }
        synchronized (this) {
            // An item already sleeping reports success without being queued twice.
            if (setSleep.contains(item)) {
                return true;
            }
            if (queueSleep.isFull()) {
                return false;
            }
            queue.remove(item);
            queueSleep.add(item);
            setSleep.add(item);
            return true;
        }
    }

    @Override
    public void close() {
        if (!isSingle) {
            schedule.close();
        }
    }
}
