package com.torneno.cache;

import java.io.Serializable;
import java.util.Arrays;

/**
 * A fixed number of slots, each holding at most one element: the keys of one cache entry or its
 * values. An element is set once; a slot already holding a different element refuses another.
 */
public abstract class CoupledElements implements Serializable {
  private static final long serialVersionUID = 1L;

  private final Object[] elements;

  /**
   * @param countOfElementTypes the number of slots
   * @param elements the first elements, in slot order; fewer than the slots may be given
   */
  protected CoupledElements(int countOfElementTypes, Object... elements) {
    this.elements = new Object[countOfElementTypes];
    if (elements != null) {
      System.arraycopy(elements, 0, this.elements, 0, Math.min(elements.length, countOfElementTypes));
    }
  }

  public int getCountOfElementTypes() {
    return elements.length;
  }

  public boolean isElementTypePresent(int elementType) {
    return elements[elementType] != null;
  }

  public Object getElement(int elementType) {
    return elements[elementType];
  }

  /**
   * Puts the element in its slot.
   *
   * @return false when the slot already holds a different element
   */
  public boolean addCoupledElement(int elementType, Object element) {
    Object existing = elements[elementType];
    if (existing != null && !existing.equals(element)) {
      return false;
    }
    elements[elementType] = element;
    return true;
  }

  /**
   * Puts the element in its slot, or throws with the message when the slot holds a different one.
   */
  public void addCoupledElementOrError(int elementType, Object element, String message) {
    if (!addCoupledElement(elementType, element)) {
      throw new IllegalStateException(message + ": " + getElementName(elementType) + " already holds "
          + elements[elementType]);
    }
  }

  /**
   * @return a holder of the same kind with the elements of both; this one's win where both hold one
   */
  public abstract CoupledElements merge(CoupledElements other);

  protected CoupledElements merge(CoupledElements other, CoupledElements target) {
    for (int i = 0; i < elements.length; i++) {
      if (elements[i] != null) {
        target.elements[i] = elements[i];
      } else if (other != null && i < other.elements.length) {
        target.elements[i] = other.elements[i];
      }
    }
    return target;
  }

  /**
   * @return the name of the slot, for messages
   */
  public abstract String getElementName(int coupledType);

  @Override
  public boolean equals(Object o) {
    return o != null && o.getClass() == getClass() && Arrays.equals(elements, ((CoupledElements) o).elements);
  }

  @Override
  public int hashCode() {
    return Arrays.hashCode(elements);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder("[");
    for (int i = 0; i < elements.length; i++) {
      if (i != 0) {
        sb.append(", ");
      }
      sb.append(getElementName(i)).append(':').append(elements[i]);
    }
    return sb.append(']').toString();
  }
}
