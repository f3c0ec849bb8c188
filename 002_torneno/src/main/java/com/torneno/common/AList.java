package com.torneno.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An array list with a few operations of its own: sorting in place, grouping the positions of equal
 * elements and reading number elements as ints.
 *
 * @param <E> the element type
 */
public class AList<E> extends ArrayList<E> {

  private static final long serialVersionUID = 1L;

  public AList() {
  }

  public AList(int initialCapacity) {
    super(initialCapacity);
  }

  public AList(Collection<? extends E> elements) {
    super(elements);
  }

  public AList(E[] elements) {
    super(Arrays.asList(elements));
  }

  /**
   * Sorts the elements in their natural order, which they must have.
   */
  @SuppressWarnings({"unchecked", "rawtypes"})
  public void sortInPlace() {
    Collections.sort((java.util.List) this);
  }

  /**
   * The positions of equal elements, one list for each distinct element in the order the elements
   * first appear: [A, B, A] gives [[0, 2], [1]].
   */
  public AList<AList<Number>> group() {
    Map<E, AList<Number>> positions = new LinkedHashMap<>();
    for (int i = 0; i < size(); i++) {
      positions.computeIfAbsent(get(i), element -> new AList<>()).add(i);
    }
    return new AList<>(positions.values());
  }

  /**
   * The elements, which must be numbers, as ints.
   */
  public int[] toIntArray() {
    int[] ints = new int[size()];
    for (int i = 0; i < ints.length; i++) {
      ints[i] = ((Number) get(i)).intValue();
    }
    return ints;
  }
}
