package org.fenvelio.xcommon.struct;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import lombok.NonNull;

import org.fenvelio.xcommon.function.XConsumer;
import org.fenvelio.xcommon.function.XConsumer2;
import org.fenvelio.xcommon.function.XFunction;
import org.fenvelio.xcommon.function.XFunction2;
import org.fenvelio.xcommon.function.XSupplier;
import org.fenvelio.xcommon.system.XError;

/**
 * Sequence utility
 */
public final class XSeq {
  ///  Constructor
  ///////////////////////////////////////////////////////////////////////
  /**
   * Create arr.
   */
  @SafeVarargs
  public static <V> V[] newArr(@NonNull V... arr) {
    // The varargs array itself is returned, so a caller who passes an existing array gets that
    // same instance back.
    return arr;
  }

  /**
   * Create arr.
   */
  public static <V> V[] newArr(@NonNull Iterable<V> coll) {
    int size = size(coll);
    // The array's component type comes from XClas based on the elements, and then the array is
    // filled in iteration order by index.
    Class<?> cls = XClas.getClassEle(coll);
    // Init
    @SuppressWarnings("unchecked")
    V[] arr = (V[]) XClas.initArr(cls, size);
    forEach(coll, (e, i) -> arr[i] = e);
    return arr;
  }

  /**
   * Add to coll
   *
   * @param coll      collection
   * @param collOther Data
   * @return Current collection
   */
  public static <V> Collection<V> addAll(@NonNull Collection<V> coll, @NonNull Iterable<V> collOther) {
    // Elements are added into coll itself, and coll is returned for chaining. Duplicates follow
    // the target's own add rules.
    collOther.forEach(coll::add);
    return coll;
  }

  /**
   * Add to coll
   *
   * @param coll collection
   * @param arr  Data
   * @return Current collection
   */
  @SafeVarargs
  public static <V> Collection<V> addAll(@NonNull Collection<V> coll, @NonNull V... arr) {
    forEach(arr, coll::add);
    return coll;
  }

  /**
   * Create list
   *
   * @param constructor list constructor
   * @param collEle     Data
   * @return List
   */
  public static <V> List<V> newList(@NonNull XSupplier<List<V>> constructor, @NonNull Iterable<V> collEle) {
    // The cast holds because the supplier produces a List, and addAll returns the collection it
    // was given.
    return (List<V>) addAll(constructor.get(), collEle);
  }

  /**
   * Create list
   *
   * @param constructor list constructor
   * @param arr         Data
   * @return List
   */
  @SafeVarargs
  public static <V> List<V> newList(@NonNull XSupplier<List<V>> constructor, @NonNull V... arr) {
    return (List<V>) addAll(constructor.get(), arr);
  }

  /**
   * Create ArrayList
   *
   * @param coll Data
   * @return ArrayList
   */
  public static <V> List<V> newArrayList(@NonNull Iterable<V> coll) {
    return newList(ArrayList::new, coll);
  }

  /**
   * Create ArrayList
   *
   * @param arr Data
   * @return ArrayList
   */
  @SafeVarargs
  public static <V> List<V> newArrayList(@NonNull V... arr) {
    return newList(ArrayList::new, arr);
  }

  /**
   * Create LinkedList
   *
   * @param coll Data
   * @return LinkedList
   */
  public static <V> List<V> newLinkedList(@NonNull Iterable<V> coll) {
    return newList(LinkedList::new, coll);
  }

  /**
   * Create LinkedList
   *
   * @param arr Data
   * @return LinkedList
   */
  @SafeVarargs
  public static <V> List<V> newLinkedList(@NonNull V... arr) {
    return newList(LinkedList::new, arr);
  }

  /**
   * Create set
   *
   * @param constructor set constructor
   * @param coll        Data
   * @return Set
   */
  public static <V> Set<V> newSet(@NonNull XSupplier<Set<V>> constructor, @NonNull Iterable<V> coll) {
    return (Set<V>) addAll(constructor.get(), coll);
  }

  /**
   * Create set
   *
   * @param constructor set constructor
   * @param arr         Data
   * @return Set
   */
  @SafeVarargs
  public static <V> Set<V> newSet(@NonNull XSupplier<Set<V>> constructor, @NonNull V... arr) {
    return (Set<V>) addAll(constructor.get(), arr);
  }

  /**
   * Create hash set
   *
   * @param collEle Data
   * @return hash set
   */
  public static <V> Set<V> newHashSet(@NonNull Iterable<V> collEle) {
    return newSet(HashSet::new, collEle);
  }

  /**
   * Create hash set
   *
   * @param arr Data
   * @return hash set
   */
  @SafeVarargs
  public static <V> Set<V> newHashSet(@NonNull V... arr) {
    return newSet(HashSet::new, arr);
  }

  /**
   * Create tree set
   *
   * @param coll Data
   * @return tree set
   */
  public static <V> Set<V> newTreeSet(@NonNull Iterable<V> coll) {
    // TreeSet uses natural ordering here, so elements must be mutually Comparable, and null or
    // mismatched types throw when added.
    return newSet(TreeSet::new, coll);
  }

  /**
   * Create tree set
   *
   * @param arr Data
   * @return tree set
   */
  @SafeVarargs
  public static <V> Set<V> newTreeSet(@NonNull V... arr) {
    return newSet(TreeSet::new, arr);
  }

  /**
   * Create linked hash set
   *
   * @param coll Data
   * @return linked hash set
   */
  public static <V> Set<V> newLinkedHashSet(@NonNull Iterable<V> coll) {
    return newSet(LinkedHashSet::new, coll);
  }

  /**
   * Create linked hash set
   *
   * @param arr Data
   * @return linked hash set
   */
  @SafeVarargs
  public static <V> Set<V> newLinkedHashSet(@NonNull V... arr) {
    return newSet(LinkedHashSet::new, arr);
  }

  /**
   * Create concurrent hash set
   *
   * @return concurrent hash set
   */
  static <V> Set<V> newConcurrentHashSet() {
    // Backed by a ConcurrentHashMap, so adding null throws NullPointerException.
    return Collections.newSetFromMap(new ConcurrentHashMap<>());
  }

  /**
   * Create concurrent hash set
   *
   * @param coll Data
   * @return concurrent hash set
   */
  public static <V> Set<V> newConcurrentHashSet(@NonNull Iterable<V> coll) {
    return newSet(XSeq::newConcurrentHashSet, coll);
  }

  /**
   * Create concurrent hash set
   *
   * @param arr Data
   * @return concurrent hash set
   */
  @SafeVarargs
  public static <V> Set<V> newConcurrentHashSet(@NonNull V... arr) {
    return newSet(XSeq::newConcurrentHashSet, arr);
  }

  ///  Check
  ///////////////////////////////////////////////////////////////////////
  /**
   * Size
   *
   * @param in arr, coll
   * @return Size
   */
  public static int size(@NonNull Object in) {
    int size;
    if (in instanceof Object[])
      size = ((Object[]) in).length;
    else if (in instanceof byte[])
      size = ((byte[]) in).length;
    else if (in instanceof short[])
      size = ((short[]) in).length;
    else if (in instanceof int[])
      size = ((int[]) in).length;
    else if (in instanceof long[])
      size = ((long[]) in).length;
    else if (in instanceof float[])
      size = ((float[]) in).length;
    else if (in instanceof double[])
      size = ((double[]) in).length;
    else if (in instanceof boolean[])
      size = ((boolean[]) in).length;
    else if (in instanceof Collection)
      size = ((Collection<?>) in).size();
    else if (in instanceof Iterable) {
      // A plain Iterable is counted by walking a fresh iterator to the end, which costs one full
      // pass.
      Iterator<?> iter = ((Iterable<?>) in).iterator();
      size = 0;
      while (iter.hasNext()) {
        iter.next();
        size++;
      }
    }
    else
      throw XError.createClassInvalid(in);
    return size;
  }

  /**
   * Sequence is empty?
   *
   * @param seq Sequence
   */
  public static boolean isEmpty(Object seq) {
    // Null counts as empty. Any value other than a Collection or an array ends in the
    // invalid-class error, including a plain Iterable.
    if (seq == null)
      return true;
    else if (seq instanceof Collection)
      return ((Collection<?>) seq).isEmpty();
    else if (XClas.isArr(seq))
      return Array.getLength(seq) == 0;
    throw XError.createClassInvalid(seq);
  }

  /**
   * Make set out of coll if coll is not one
   *
   * @param coll coll
   * @return set
   */
  @SuppressWarnings("unchecked")
  public static <V> Set<V> toSetIfNot(@NonNull Iterable<V> coll) {
    // A Set is returned as the same instance, not a copy, so callers must not modify the result
    // when they passed their own Set. Any other Iterable is copied into a new HashSet.
    if (coll instanceof Set)
      return (Set<V>) coll;
    return newHashSet(coll);
  }

  /**
   * Intersect between two collections
   *
   * @param col1 Collection 1
   * @param col2 Collection 2
   * @return Set of elements present in both col1 and col2, without duplicates
   */
  public static <V> Set<V> intersect(@NonNull Iterable<V> col1, @NonNull Iterable<V> col2) {
    Set<V> set1 = newHashSet(col1);
    Set<V> set2 = newHashSet(col2);
    // set1 is made the larger set, set2 the smaller one
    if (set1.size() < set2.size()) {
      Set<V> setTmp = set1;
      set1 = set2;
      set2 = setTmp;
    }
    Set<V> set = new HashSet<>();
    // The lambda below needs an effectively final variable, and set2 is reassigned by the swap.
    Set<V> set2Final = set2;
    set1.forEach(e -> {
      if (set2Final.contains(e))
        set.add(e);
    });
    return set;
  }

  /**
   * Coll 1 contain all elements of coll 2, must be non empty
   */
  public static <V> boolean containAll(@NonNull Iterable<V> coll1, @NonNull Iterable<V> coll2) {
    // An empty coll2 yields false, not true. isEmpty throws for an Iterable that is neither a
    // Collection nor an array, so coll2 must be a Collection here.
    if (isEmpty(coll2))
      return false;
    Set<V> set1 = toSetIfNot(coll1);
    for (V ele : coll2) {
      if (!set1.contains(ele))
        return false;
    }
    return true;
  }

  ///  Operation
  ///////////////////////////////////////////////////////////////////////
  /**
   * Reverse
   *
   * @param coll Data
   * @return reverse list
   */
  public static <V> List<V> reverse(@NonNull Iterable<V> coll) {
    List<V> lsData = newArrayList(coll);
    // Reverses a new ArrayList copy, so the input keeps its order.
    Collections.reverse(lsData);
    return lsData;
  }

  /**
   * Sort
   *
   * @param coll Data
   * @return sorted list
   */
  public static <V extends Comparable<? super V>> List<V> sort(@NonNull Iterable<V> coll) {
    List<V> lsData = newArrayList(coll);
    // Sorts a new ArrayList copy by natural order. A null element makes the sort throw.
    Collections.sort(lsData);
    return lsData;
  }

  ///  ls
  ///////////////////////////////////////////////////////////////////////
  /**
   * Coll 1 must contain any element of coll 2.
   */
  public static <V1, V2> boolean containAny(@NonNull Iterable<V1> coll1, @NonNull Iterable<V2> coll2) {
    // Lookups use equals across V1 and V2, so elements of different types only match if their
    // equals allows it.
    Set<V1> set1 = toSetIfNot(coll1);
    for (V2 ele : coll2) {
      if (set1.contains(ele))
        return true;
    }
    return false;
  }

  /**
   * Partition coll into a list of fixed-size partitions. The last one may not have the required size.
   *
   * @param coll Data
   * @param size Size
   * @return Ls ls
   */
  public static <V> List<List<V>> partition(@NonNull Iterable<V> coll, @NonNull Integer size) {
    // Elements fill the last partition until it holds size items, and then a new one is started.
    // Five elements with size 2 give [a, b], [c, d], [e]. Empty input gives an empty list.
    List<List<V>> lsPart = new ArrayList<>();
    coll.forEach(ele -> {
      List<V> part = null;
      int idxPart = lsPart.size() - 1;
      if (idxPart >= 0)
        part = lsPart.get(idxPart);
      if (part == null || part.size() == size) {
        part = new ArrayList<>();
        lsPart.add(part);
      }
      part.add(ele);
    });
    return lsPart;
  }

  ///  Ls → l
  ///////////////////////////////////////////////////////////////////////
  /**
   * Get sub list (start to position - 1)
   *
   * @param coll Data
   * @param end  End position (exclusive)
   * @return sub list
   */
  public static <V> List<V> sublist(@NonNull Iterable<V> coll, @NonNull Integer end) {
    // Takes elements from index 0 up to end, exclusive. A negative end counts from the tail.
    return slice(coll, null, end);
  }

  /**
   * Get sub list (position to end)
   *
   * @param coll  Data
   * @param start Start position (inclusive)
   * @return sub list
   */
  public static <V> List<V> slice(@NonNull Iterable<V> coll, @NonNull Integer start) {
    // Takes elements from start, inclusive, through the last one. A negative start counts from the
    // tail.
    return slice(coll, start, null);
  }

  /**
   * Get sublist (start → end - 1)
   *
   * @param coll Data
   * @param start Start position (inclusive)
   * @param end   End position (exclusive)
   * @return sub list
   */
  public static <V> List<V> slice(@NonNull Iterable<V> coll, Integer start, Integer end) {
    // The size is taken before iterating, so a plain Iterable is walked twice: once to count and
    // once to copy.
    int size = size(coll);
    // Default values
    if (start == null)
      start = 0;
    if (end == null)
      end = size;
    // Negative values from tail
    if (start < 0)
      start = start + size;
    if (end < 0)
      end = end + size;
    if (start < 0)
      throw XError.init(String.format("Start %s < 0", start));
    if (end < 0)
      throw XError.init(String.format("End %s < 0", end));
    if (start > end)
      throw XError.init(String.format("Start %s > end %s", start, end));
    int sizeSlice = end - start;
    // Try getting
    List<V> lsSub = new ArrayList<>();
    int startFinal = start;
    // The callback cannot stop the loop, so once the slice is full the remaining elements are
    // still visited and ignored. An end past the size simply yields elements up to the last one.
    forEach(coll, (ele, idx) -> {
      if (lsSub.size() == sizeSlice)
        return;
      else if (idx >= startFinal)
        lsSub.add(ele);
    });
    return lsSub;
  }

  /**
   * Add not null
   *
   * @param coll coll
   * @param ele  Ele
   */
  public static <V> void addNotNull(@NonNull Collection<V> coll, V ele) {
    // Null elements are skipped instead of being passed to add, so the result works with
    // collections that reject null.
    if (ele != null)
      coll.add(ele);
  }

  /**
   * Shuffle
   *
   * @param lsItem Ls item
   * @return List
   */
  public static <V> List<V> shuffle(@NonNull Iterable<V> lsItem) {
    List<V> lsData = newArrayList(lsItem);
    // Shuffles a new ArrayList copy, so the input is never reordered.
    Collections.shuffle(lsData);
    return lsData;
  }

  /**
   * Shuffle the top of ls
   *
   * @param lsItem Ls
   * @param numTop Number of first elements for shuffling
   * @return List ls
   */
  public static <V> List<V> shuffleLsTop(@NonNull List<V> lsItem, @NonNull Integer numTop) {
    if (numTop < 0)
      throw XError.init(String.format("numTop %s < 0", numTop));
    List<V> lsData = new ArrayList<>();
    List<V> lsTop = slice(lsItem, null, numTop);
    // The end bound numTop + size always reaches past the last element, so the remainder runs from
    // numTop to the end. With 5 items and numTop 2, the top is items 0 and 1 and the remainder is
    // items 2 to 4. If numTop exceeds the size, the top holds everything and the remainder is
    // empty.
    List<V> lsRemain = slice(lsItem, numTop, numTop + lsItem.size());
    // Only the copied top slice is shuffled. lsItem itself is left unchanged.
    Collections.shuffle(lsTop);
    lsData.addAll(lsTop);
    lsData.addAll(lsRemain);
    return lsData;
  }

  /**
   * Shuffle the list of lists
   *
   * @param lsLs Ls ls
   * @param lsWeight Weight, sum of weight must be 1
   * @param sizePartition Size partition (>= 1)
   * @return ls
   */
  public static <V> List<V> shuffleLsLsByLsWeight(@NonNull List<List<V>> lsLs, @NonNull List<Double> lsWeight, @NonNull Integer sizePartition) {
    if (isEmpty(lsLs))
      throw XError.init("lsLs must have data.");
    else if (isEmpty(lsWeight))
      throw XError.init("lsWeight must have data.");
    else if (lsLs.size() != lsWeight.size())
      throw XError.init("lsWeight must be the same size as lsWeight.");
    else if (Math.abs(sum(lsWeight) - 1) > 0.01)
      throw XError.init("The sum of lsWeight must be 1.");
    else if (sizePartition < 1)
      throw XError.init("Size partition must at least 1.");
    // Init
    List<Integer> lsIndex = lsLs.stream().map(ele -> 0).collect(Collectors.toList());
    // Each list gets a per-round quota of ceil(weight * sizePartition); with weights 0.7 and 0.3
    // and sizePartition 10 the quotas are 7 and 3, so each round takes up to 7 items from the
    // first list and 3 from the second. A weight of 0 still takes 1, so every list runs out.
    List<Integer> lsStep = lsWeight.stream().map(weight -> Math.max(1, (int) Math.ceil(weight * sizePartition))).collect(Collectors.toList());
    List<V> lsResult = new ArrayList<>();
    List<V> lsShuffled = new ArrayList<>();
    boolean isEmptyAllLs;
    // Every round walks all lists, takes the next quota from each, shuffles only that round's
    // batch and appends it. Items therefore mix only within a round, and each list's own order is
    // kept across rounds. The loop ends after a round in which no list had items left.
    do {
      // Check if every element of all ls is processed.
      isEmptyAllLs = true;
      lsShuffled.clear();
      for (int idx = 0; idx < lsLs.size(); idx++) {
        List<V> lsData = lsLs.get(idx);
        int idxFrom = lsIndex.get(idx);
        // Data ls is empty or all items are processed
        if (isEmpty(lsData) || idxFrom >= lsData.size())
          continue;
        isEmptyAllLs = false;
        // Step
        int step = lsStep.get(idx);
        int idxTo = idxFrom + step;
        // The quota is capped at the list's end, so the last batch from a list may be shorter than
        // its step.
        idxTo = Math.min(idxTo, lsData.size());
        lsShuffled.addAll(lsData.subList(idxFrom, idxTo));
        lsIndex.set(idx, idxTo);
      }
      Collections.shuffle(lsShuffled);
      lsResult.addAll(lsShuffled);
    } while (!isEmptyAllLs);
    return lsResult;
  }

  ///  Ls → d || v
  ///////////////////////////////////////////////////////////////////////
  /**
   * Sum
   *
   * @param coll Data
   * @return Sum value
   */
  public static <V extends Number> double sum(@NonNull Iterable<V> coll) {
    // Convert to double
    return reduce(map(coll, V::doubleValue), (v1, v2) -> v1 + v2);
  }

  /**
   * Get min value
   *
   * @param coll Data
   * @return min value
   */
  public static <V extends Number> V min(@NonNull Iterable<V> coll) {
    // On equal values the earlier element wins. Comparison goes through doubleValue.
    return reduce(coll, (v1, v2) -> v1.doubleValue() > v2.doubleValue() ? v2 : v1);
  }

  /**
   * Get max value
   *
   * @param coll Data
   * @return max value
   */
  public static <V extends Number> V max(@NonNull Iterable<V> coll) {
    // On equal values the later element wins, because v2 is returned when v1 is not strictly
    // greater.
    return reduce(coll, (v1, v2) -> v1.doubleValue() > v2.doubleValue() ? v1 : v2);
  }

  ///  Ls → ... → ls
  ///////////////////////////////////////////////////////////////////////
  /**
   * Distinct
   *
   * @param seq Data
   * @return Ls distinct
   */
  public static <V> List<V> distinct(@NonNull Iterable<V> seq) {
    // The first occurrence of each element is kept, and the output keeps encounter order. Equality
    // follows equals and hashCode.
    Set<V> set = new HashSet<>();
    List<V> lsDistinct = new ArrayList<>();
    seq.forEach(e -> {
      if (set.contains(e))
        return;
      lsDistinct.add(e);
      set.add(e);
    });
    return lsDistinct;
  }

  /**
   * Filter
   *
   * @param seq  Data ls
   * @param func Filter
   * @return Filtered list
   */
  public static List<Byte> filter(@NonNull byte[] seq, @NonNull XFunction<Byte, Boolean> func) {
    // The filter ignores the index. Each kept element is boxed, and the result is a new ArrayList
    // in input order.
    return filter(seq, (e, i) -> func.apply(e));
  }

  /**
   * Filter
   *
   * @param seq  Data ls
   * @param func Filter
   * @return Filtered list
   */
  public static List<Short> filter(@NonNull short[] seq, @NonNull XFunction<Short, Boolean> func) {
    return filter(seq, (e, i) -> func.apply(e));
  }

  /**
   * Filter
   *
   * @param seq  Data ls
   * @param func Filter
   * @return Filtered list
   */
  public static List<Integer> filter(@NonNull int[] seq, @NonNull XFunction<Integer, Boolean> func) {
    return filter(seq, (e, i) -> func.apply(e));
  }

  /**
   * Filter
   *
   * @param seq  Data ls
   * @param func Filter
   * @return Filtered list
   */
  public static List<Long> filter(@NonNull long[] seq, @NonNull XFunction<Long, Boolean> func) {
    return filter(seq, (e, i) -> func.apply(e));
  }

  /**
   * Filter
   *
   * @param seq  Data ls
   * @param func Filter
   * @return Filtered list
   */
  public static List<Float> filter(@NonNull float[] seq, @NonNull XFunction<Float, Boolean> func) {
    return filter(seq, (e, i) -> func.apply(e));
  }

  /**
   * Filter
   *
   * @param seq  Data ls
   * @param func Filter
   * @return Filtered list
   */
  public static List<Double> filter(@NonNull double[] seq, @NonNull XFunction<Double, Boolean> func) {
    return filter(seq, (e, i) -> func.apply(e));
  }

  /**
   * Filter
   *
   * @param seq  Data ls
   * @param func Filter
   * @return Filtered list
   */
  public static List<Boolean> filter(@NonNull boolean[] seq, @NonNull XFunction<Boolean, Boolean> func) {
    return filter(seq, (e, i) -> func.apply(e));
  }

  /**
   * Filter
   *
   * @param seq  Data ls
   * @param func Filter
   * @return Filtered list
   */
  public static <V> List<V> filter(@NonNull V[] seq, @NonNull XFunction<V, Boolean> func) {
    return filter(seq, (e, i) -> func.apply(e));
  }

  /**
   * Filter
   *
   * @param seq  Data ls
   * @param func Filter
   * @return Filtered list
   */
  public static <V> List<V> filter(@NonNull Iterable<V> seq, @NonNull XFunction<V, Boolean> func) {
    return filter(seq, (e, i) -> func.apply(e));
  }

  ///  l(n index) l(result)
  ///////////////////////////////////////////////////////////////////////
  /**
   * Filter
   *
   * @param seq  Data ls
   * @param func Filter
   * @return Filtered list
   */
  public static List<Byte> filter(@NonNull byte[] seq, @NonNull XFunction2<Byte, Integer, Boolean> func) {
    List<Byte> ls = new ArrayList<>();
    forEach(seq, (e, i) -> {
      if (func.apply(e, i))
        ls.add(e);
    });
    return ls;
  }

  /**
   * Filter
   *
   * @param seq  Data ls
   * @param func Filter
   * @return Filtered list
   */
  public static List<Short> filter(@NonNull short[] seq, @NonNull XFunction2<Short, Integer, Boolean> func) {
    List<Short> ls = new ArrayList<>();
    forEach(seq, (e, i) -> {
      if (func.apply(e, i))
        ls.add(e);
    });
    return ls;
  }

  /**
   * Filter
   *
   * @param seq  Data ls
   * @param func Filter
   * @return Filtered list
   */
  public static List<Integer> filter(@NonNull int[] seq, @NonNull XFunction2<Integer, Integer, Boolean> func) {
    List<Integer> ls = new ArrayList<>();
    forEach(seq, (e, i) -> {
      if (func.apply(e, i))
        ls.add(e);
    });
    return ls;
  }

  /**
   * Filter
   *
   * @param seq  Data ls
   * @param func Filter
   * @return Filtered list
   */
  public static List<Long> filter(@NonNull long[] seq, @NonNull XFunction2<Long, Integer, Boolean> func) {
    List<Long> ls = new ArrayList<>();
    forEach(seq, (e, i) -> {
      if (func.apply(e, i))
        ls.add(e);
    });
    return ls;
  }

  /**
   * Filter
   *
   * @param seq  Data ls
   * @param func Filter
   * @return Filtered list
   */
  public static List<Float> filter(@NonNull float[] seq, @NonNull XFunction2<Float, Integer, Boolean> func) {
    List<Float> ls = new ArrayList<>();
    forEach(seq, (e, i) -> {
      if (func.apply(e, i))
        ls.add(e);
    });
    return ls;
  }

  /**
   * Filter
   *
   * @param seq  Data ls
   * @param func Filter
   * @return Filtered list
   */
  public static List<Double> filter(@NonNull double[] seq, @NonNull XFunction2<Double, Integer, Boolean> func) {
    List<Double> ls = new ArrayList<>();
    forEach(seq, (e, i) -> {
      if (func.apply(e, i))
        ls.add(e);
    });
    return ls;
  }

  /**
   * Filter
   *
   * @param seq  Data ls
   * @param func Filter
   * @return Filtered list
   */
  public static List<Boolean> filter(@NonNull boolean[] seq, @NonNull XFunction2<Boolean, Integer, Boolean> func) {
    List<Boolean> ls = new ArrayList<>();
    forEach(seq, (e, i) -> {
      if (func.apply(e, i))
        ls.add(e);
    });
    return ls;
  }

  /**
   * Filter
   *
   * @param seq  Data ls
   * @param func Filter
   * @return Filtered list
   */
  public static <V> List<V> filter(@NonNull V[] seq, @NonNull XFunction2<V, Integer, Boolean> func) {
    List<V> ls = new ArrayList<>();
    forEach(seq, (e, i) -> {
      if (func.apply(e, i))
        ls.add(e);
    });
    return ls;
  }

  /**
   * Filter
   *
   * @param seq  Data ls
   * @param func Filter
   * @return Filtered list
   */
  public static <V> List<V> filter(@NonNull Iterable<V> seq, @NonNull XFunction2<V, Integer, Boolean> func) {
    List<V> ls = new ArrayList<>();
    forEach(seq, (e, i) -> {
      if (func.apply(e, i))
        ls.add(e);
    });
    return ls;
  }

  ///  ls(index: n) ls(map: n)
  ///////////////////////////////////////////////////////////////////////
  /**
   * Map
   *
   * @param seq  Data ls
   * @param func Format data
   * @return Mapped list
   */
  public static <V, T> List<T> map(@NonNull V[] seq, @NonNull XFunction<V, T> func) {
    // The mapper ignores the index. The result has one entry per input element, in order.
    return map(seq, (e, i) -> func.apply(e));
  }

  /**
   * Map
   *
   * @param coll Data ls
   * @param func Format data
   * @return Mapped list
   */
  public static <V, T> List<T> map(@NonNull Iterable<V> coll, @NonNull XFunction<V, T> func) {
    return map(coll, (e, i) -> func.apply(e));
  }

  /**
   * Map
   *
   * @param seq  Data ls
   * @param func Format data
   * @return Mapped list
   */
  public static <V, T> List<T> map(@NonNull V[] seq, @NonNull XFunction2<V, Integer, T> func) {
    List<T> ls = new ArrayList<>();
    // The result always has the same length and order as the input, nulls from func included.
    forEach(seq, (e, i) -> ls.add(func.apply(e, i)));
    return ls;
  }

  /**
   * Map
   *
   * @param seq  Data ls
   * @param func Format data
   * @return Mapped list
   */
  public static <V, T> List<T> map(@NonNull Iterable<V> seq, @NonNull XFunction2<V, Integer, T> func) {
    List<T> ls = new ArrayList<>();
    forEach(seq, (e, i) -> ls.add(func.apply(e, i)));
    return ls;
  }

  ///  l(n index) v
  ///////////////////////////////////////////////////////////////////////
  /**
   * Reduce
   *
   * @param seq  Data ls
   * @param func Processing data
   * @return Processed data
   */
  public static <V> V reduce(@NonNull V[] seq, @NonNull XFunction2<V, V, V> func) {
    // The array is copied into a list first so that the Iterable version does the work, including
    // its throw on empty input.
    return reduce(newArrayList(seq), func);
  }

  /**
   * Reduce
   *
   * @param seq  Data ls
   * @param func Processing data
   * @return Processed data
   */
  public static <V> V reduce(@NonNull Iterable<V> seq, @NonNull XFunction2<V, V, V> func) {
    Iterator<V> iterator = seq.iterator();
    // Get first data
    V d = iterator.next();
    // Process remaining data
    while (iterator.hasNext())
      d = func.apply(d, iterator.next());
    // Return
    return d;
  }

  ///  l(n index)
  ///////////////////////////////////////////////////////////////////////
  /**
   * For each
   *
   * @param seq  Data ls
   * @param func Processing data
   */
  public static void forEach(@NonNull byte[] seq, @NonNull XConsumer<Byte> func) {
    // Each primitive is boxed before func sees it.
    forEach(seq, (e, i) -> func.accept(e));
  }

  /**
   * For each
   *
   * @param seq  Data ls
   * @param func Processing data
   */
  public static void forEach(@NonNull short[] seq, @NonNull XConsumer<Short> func) {
    forEach(seq, (e, i) -> func.accept(e));
  }

  /**
   * For each
   *
   * @param seq  Data ls
   * @param func Processing data
   */
  public static void forEach(@NonNull int[] seq, @NonNull XConsumer<Integer> func) {
    forEach(seq, (e, i) -> func.accept(e));
  }

  /**
   * For each
   *
   * @param seq  Data ls
   * @param func Processing data
   */
  public static void forEach(@NonNull long[] seq, @NonNull XConsumer<Long> func) {
    forEach(seq, (e, i) -> func.accept(e));
  }

  /**
   * For each
   *
   * @param seq  Data ls
   * @param func Processing data
   */
  public static void forEach(@NonNull float[] seq, @NonNull XConsumer<Float> func) {
    forEach(seq, (e, i) -> func.accept(e));
  }

  /**
   * For each
   *
   * @param seq  Data ls
   * @param func Processing data
   */
  public static void forEach(@NonNull double[] seq, @NonNull XConsumer<Double> func) {
    forEach(seq, (e, i) -> func.accept(e));
  }

  /**
   * For each
   *
   * @param seq  Data ls
   * @param func Processing data
   */
  public static void forEach(@NonNull boolean[] seq, @NonNull XConsumer<Boolean> func) {
    forEach(seq, (e, i) -> func.accept(e));
  }

  /**
   * For each
   *
   * @param seq  Data ls
   * @param func Processing data
   */
  public static <V> void forEach(@NonNull V[] seq, @NonNull XConsumer<V> func) {
    forEach(seq, (e, i) -> func.accept(e));
  }

  /**
   * For each
   *
   * @param seq  Data ls
   * @param func Processing data
   */
  public static <V> void forEach(@NonNull Iterable<V> seq, @NonNull XConsumer<V> func) {
    forEach(seq, (e, i) -> func.accept(e));
  }

  ///  l(n index ls) l(n index l(n index rs))
  ///////////////////////////////////////////////////////////////////////
  /**
   * For each
   *
   * @param seq  Data ls
   * @param func Processing data
   */
  public static void forEach(@NonNull byte[] seq, @NonNull XConsumer2<Byte, Integer> func) {
    int i = 0;
    for (byte e : seq) {
      func.accept(e, i);
      i++;
    }
  }

  /**
   * For each
   *
   * @param seq  Data ls
   * @param func Processing data
   */
  public static void forEach(@NonNull short[] seq, @NonNull XConsumer2<Short, Integer> func) {
    int i = 0;
    for (short e : seq) {
      func.accept(e, i);
      i++;
    }
  }

  /**
   * For each
   *
   * @param seq  Data ls
   * @param func Processing data
   */
  public static void forEach(@NonNull int[] seq, @NonNull XConsumer2<Integer, Integer> func) {
    int i = 0;
    for (int e : seq) {
      func.accept(e, i);
      i++;
    }
  }

  /**
   * For each
   *
   * @param seq  Data ls
   * @param func Processing data
   */
  public static void forEach(@NonNull long[] seq, @NonNull XConsumer2<Long, Integer> func) {
    int i = 0;
    for (long e : seq) {
      func.accept(e, i);
      i++;
    }
  }

  /**
   * For each
   *
   * @param seq  Data ls
   * @param func Processing data
   */
  public static void forEach(@NonNull float[] seq, @NonNull XConsumer2<Float, Integer> func) {
    int i = 0;
    for (float e : seq) {
      func.accept(e, i);
      i++;
    }
  }

  /**
   * For each
   *
   * @param seq  Data ls
   * @param func Processing data
   */
  public static void forEach(@NonNull double[] seq, @NonNull XConsumer2<Double, Integer> func) {
    int i = 0;
    for (double e : seq) {
      func.accept(e, i);
      i++;
    }
  }

  /**
   * For each
   *
   * @param seq  Data ls
   * @param func Processing data
   */
  public static void forEach(@NonNull boolean[] seq, @NonNull XConsumer2<Boolean, Integer> func) {
    int i = 0;
    for (boolean e : seq) {
      func.accept(e, i);
      i++;
    }
  }

  /**
   * For each
   *
   * @param seq  Data ls
   * @param func Processing data
   */
  public static <V> void forEach(@NonNull V[] seq, @NonNull XConsumer2<V, Integer> func) {
    int i = 0;
    for (V e : seq) {
      func.accept(e, i);
      i++;
    }
  }

  /**
   * For each
   *
   * @param seq  Data ls
   * @param func Processing data
   */
  public static <V> void forEach(@NonNull Iterable<V> seq, @NonNull XConsumer2<V, Integer> func) {
    // Indexes start at 0 and follow iteration order. The index-taking filter, map and slice
    // methods rely on this.
    int i = 0;
    for (V e : seq) {
      func.accept(e, i);
      i++;
    }
  }
}
