package com.torneno.core.util;

import java.util.Objects;
import java.util.function.Consumer;

/**
 * Immutable stack of generic objects.
 *
 * @param <T> the item type
 */
public final class ImmutableStack<T> {

  private final T item;
  private final ImmutableStack<T> rest;
  private final int size;

  private int hashCode;
  private boolean hashCodeComputed;

  //
  // Creators
  //

  private ImmutableStack(T item, ImmutableStack<T> rest, int size) {
    this.item = item;
    this.rest = rest;
    this.size = size;
  }

  /**
   * Construct a stack of one or more items.
   * 
   * @param firstItem the bottom item
   * @param additionalItems items pushed on top, in order
   * 
   * @return new immutable stack
   */
  @SafeVarargs
  public static <T> ImmutableStack<T> of(T firstItem, T... additionalItems) {
    return new ImmutableStack<>(firstItem).push(additionalItems);
  }

  /**
   * Append to a new stack or to the existing stack.
   * If the supplied {@link ImmutableStack} {@code stack} is null, a new stack of length 1 is returned. Otherwise, a new
   * stack with {@code t1} pushed on top of {@code stack} is returned.
   * 
   * @param <T> the item type
   * @param stack the stack to append to, may be null
   * @param t1 the item to append
   * @return the resulting stack
   */
  public static <T> ImmutableStack<T> append(ImmutableStack<T> stack, T t1) {
    return stack == null ? ImmutableStack.of(t1) : stack.push(t1);
  }

  //
  // Mutators
  //

  /**
   * Construct one item stack.
   * 
   * @param item the only item
   */
  private ImmutableStack(T item) {
    this(item, null, 1);
  }

  /**
   * Return a new {@link ImmutableStack} with the given items pushed onto this stack.
   * This stack is left unchanged.
   * 
   * @param additionalItems items to push
   * @return a new stack with top element.
   */
  @SafeVarargs
  public final ImmutableStack<T> push(T... additionalItems) {
    ImmutableStack<T> stack = this;
    for (T item : additionalItems) {
      stack = new ImmutableStack<>(item, stack, stack.size + 1);
    }
    return stack;
  }

  /**
   * Return {@link ImmutableStack} without its first element. Returns null for a stack with one element.
   * 
   * @return a {@link ImmutableStack} with its top element removed
   */
  public ImmutableStack<T> pop() {
    return rest;
  }

  //
  // Accessors
  //

  /**
   * Return the first element of the stack.
   * 
   * @return the first element
   */
  public T peek() {
    return item;
  }

  /**
   * Return the size of the stack.
   * 
   * @return stack size.
   */
  public int size() {
    return size;
  }

  /**
   * Calls Consumer.accept() on each element in the stack.
   * The consumption of elements is done in LIFO order.
   * 
   * @param consumer the consumer of each element
   */
  public void forEach(Consumer<T> consumer) {
    ImmutableStack<T> current = this;
    while (current != null) {
      consumer.accept(current.item);
      current = current.rest;
    }
  }

  //
  // Equality
  //

  /**
   * Return true if obj is a stack of the same size whose elements are equal to this stack's elements.
   *
   * @param obj the object to compare with
   * @return true if equal
   */
  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof ImmutableStack)) {
      return false;
    }

    ImmutableStack<T> other = (ImmutableStack<T>) obj;

    if (this == other) {
      return true;
    }

    if (other.size != size) {
      return false;
    }

    ImmutableStack<T> current = this;
    while (current != null) {
      if (!Objects.equals(current.item, other.item)) {
        return false;
      }

      current = current.rest;
      other = other.rest;

      // shared tail: the remaining elements are identical
      if (current == other) {
        return true;
      }
    }

    return true;
  }

  /**
   * Return hashCode.
   * Note that hashCode is lazily computed, and may vary across instantiations.
   */
  @Override
  public final int hashCode() {
    if (!hashCodeComputed) {
      hashCode = computeHashCode();
      hashCodeComputed = true;
    }
    return hashCode;
  }

  protected int computeHashCode() {
    int hc = item == null ? 0 : item.hashCode();
    if (rest == null) {
      return hc;
    } else {
      return rest.hashCode() * 31 + hc;
    }
  }

}
