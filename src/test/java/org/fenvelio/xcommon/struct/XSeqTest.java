/*
 * Tests the XSeq helpers that work on both lists and arrays. They cover building, sizing, slicing
 * with negative indexes, partitioning, ordering, set operations, several kinds of shuffle, and
 * numeric and functional helpers. The functional helpers take a lambda of either the element alone
 * or the element and its index, over lists, boxed arrays and primitive arrays alike.
 */
package org.fenvelio.xcommon.struct;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.fenvelio.xcommon.system.XError;
import org.junit.jupiter.api.Test;

class XSeqTest {

    @Test
    void buildSliceAndPartition() {
        List<Integer> ls = XSeq.newArrayList(0, 1, 2, 3, 4);
        assertEquals(5, XSeq.size(new int[5]));
        assertEquals(5, XSeq.size(ls));
        // null counts as empty, but a String is not a sequence and throws XError.
        assertTrue(XSeq.isEmpty(null));
        assertTrue(XSeq.isEmpty(new String[0]));
        assertThrows(XError.class, () -> XSeq.isEmpty("text"));
        assertArrayEquals(new Integer[] { 0, 1, 2, 3, 4 }, XSeq.newArr(ls));
        assertEquals(Set.of(1, 2), XSeq.newLinkedHashSet(1, 2, 1));

        // slice(ls, 1, 3) takes indexes 1 and 2. A negative start of -2 counts from the end,
        // giving the last two items, while sublist with -2 keeps everything except the last two.
        assertEquals(List.of(1, 2), XSeq.slice(ls, 1, 3));
        assertEquals(List.of(3, 4), XSeq.slice(ls, -2));
        assertEquals(List.of(0, 1, 2), XSeq.sublist(ls, -2));
        // An end past the size is clamped to the size, whereas a start after the end, or a
        // negative start reaching before index 0, throws.
        assertEquals(List.of(3, 4), XSeq.slice(ls, 3, 10));
        assertThrows(XError.class, () -> XSeq.slice(ls, 3, 1));
        assertThrows(XError.class, () -> XSeq.slice(ls, -9));
        // Five items in chunks of two give sizes 2, 2 and 1, and an empty list gives no chunks.
        assertEquals(List.of(List.of(0, 1), List.of(2, 3), List.of(4)), XSeq.partition(ls, 2));
        assertEquals(List.of(), XSeq.partition(List.of(), 2));
    }

    @Test
    void orderSetsAndShuffles() {
        List<Integer> ls = List.of(3, 1, 2, 1);
        assertEquals(List.of(1, 2, 1, 3), XSeq.reverse(ls));
        assertEquals(List.of(1, 1, 2, 3), XSeq.sort(ls));
        // distinct keeps the first-seen order, 3, 1, 2, rather than sorting.
        assertEquals(List.of(3, 1, 2), XSeq.distinct(ls));
        assertEquals(Set.of(1, 2), XSeq.intersect(ls, List.of(2, 1, 9)));
        assertTrue(XSeq.containAll(ls, List.of(1, 2)));
        // An empty second list makes containAll false, not vacuously true.
        assertFalse(XSeq.containAll(ls, List.of()));
        assertFalse(XSeq.containAll(ls, List.of(9)));
        assertTrue(XSeq.containAny(ls, List.of(9, 3)));
        assertFalse(XSeq.containAny(ls, List.of(9)));

        assertEquals(new HashSet<>(ls), new HashSet<>(XSeq.shuffle(ls)));
        // Only the first two items are shuffled among themselves, and the tail 2, 3, 4 keeps its
        // order.
        List<Integer> top = XSeq.shuffleLsTop(List.of(0, 1, 2, 3, 4), 2);
        assertEquals(Set.of(0, 1), new HashSet<>(top.subList(0, 2)));
        assertEquals(List.of(2, 3, 4), top.subList(2, 5));
        // With two lists weighted 0.5 each and a count of 2, the first two places hold the heads 1
        // and 10. Places four and five hold 3 and 4, the remaining tail of the longer list.
        List<Integer> mixed = XSeq.shuffleLsLsByLsWeight(List.of(List.of(1, 2, 3, 4), List.of(10, 20)), List.of(0.5, 0.5), 2);
        assertEquals(Set.of(1, 10), new HashSet<>(mixed.subList(0, 2)));
        assertEquals(Set.of(3, 4), new HashSet<>(mixed.subList(4, 6)));
        // A single list with weight 0.5 is rejected with XError.
        assertThrows(XError.class, () -> XSeq.shuffleLsLsByLsWeight(List.of(List.of(1)), List.of(0.5), 2));
        // A list of weight 0 still comes out whole.
        List<Integer> zero = assertTimeoutPreemptively(Duration.ofSeconds(5),
                () -> XSeq.shuffleLsLsByLsWeight(List.of(List.of(1, 2), List.of(10)), List.of(1.0, 0.0), 2));
        // The preemptive five-second timeout makes a call that never returns fail the test instead
        // of hanging it.
        assertEquals(Set.of(1, 2, 10), new HashSet<>(zero));
    }

    @Test
    void numbersAndFunctions() {
        List<Integer> ls = List.of(4, 1, 7);
        // sum always returns a double, so 4 + 1 + 7 gives 12.0.
        assertEquals(12.0, XSeq.sum(ls));
        assertEquals(1, XSeq.min(ls));
        assertEquals(7, XSeq.max(ls));
        assertEquals(List.of(7), XSeq.filter(ls, e -> e > 5));
        assertEquals(List.of(4, 7), XSeq.filter(ls, (e, i) -> i != 1));
        assertEquals(List.of(2), XSeq.filter(new int[] { 1, 2, 3 }, e -> e == 2));
        assertEquals(List.of(1.0), XSeq.filter(new double[] { 1, 2 }, (e, i) -> i == 0));
        assertEquals(List.of("4", "1", "7"), XSeq.map(ls, String::valueOf));
        // Each element is multiplied by its index plus one: 4*1, 1*2 and 7*3 give 4, 2 and 21.
        assertEquals(List.of(4, 2, 21), XSeq.map(new Integer[] { 4, 1, 7 }, (e, i) -> e * (i + 1)));
        // reduce folds left to right with no seed: 4*1*7 = 28.
        assertEquals(28, XSeq.reduce(new Integer[] { 4, 1, 7 }, (a, b) -> a * b));
        List<String> visited = new ArrayList<>();
        XSeq.forEach(new long[] { 5, 6 }, (e, i) -> visited.add(i + ":" + e));
        XSeq.forEach(List.of("a"), e -> visited.add(e));
        assertEquals(List.of("0:5", "1:6", "a"), visited);
        // With no seed, reducing an empty list throws a RuntimeException instead of returning a
        // value.
        assertThrows(RuntimeException.class, () -> XSeq.reduce(List.<Integer>of(), Integer::sum));
    }
}
