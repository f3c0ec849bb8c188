package com.torneno.core.expr.portable.collections;

import java.io.Serializable;
import java.util.AbstractSet;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A set that cannot be changed after it is made. Iteration follows the order in which the elements
 * were given; a repeated element is kept once.
 */
public final class ImmutableSet<E> extends AbstractSet<E> implements Serializable {
  private static final long serialVersionUID = 1L;

  private final Set<E> elements;

  private ImmutableSet(Set<E> elements) {
    this.elements = Collections.unmodifiableSet(elements);
  }

  @SafeVarargs
  public static <E> ImmutableSet<E> ofArray(E... elements) {
    return new ImmutableSet<>(new LinkedHashSet<>(Arrays.asList(elements)));
  }

  public static <E> ImmutableSet<E> ofCollection(Collection<? extends E> elements) {
    return new ImmutableSet<>(new LinkedHashSet<>(elements));
  }

  @Override
  public Iterator<E> iterator() {
    return elements.iterator();
  }

  @Override
  public int size() {
    return elements.size();
  }

  @Override
  public boolean contains(Object o) {
    return elements.contains(o);
  }
}
