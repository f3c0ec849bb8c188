/*
 * Walks a text array in index order and routes each case to a subclass hook: a null array goes to
 * nullArray, a null element to nullElement, an empty string to emptyItem, and any other element to
 * validateNonNullElement.
 */
package com.torneno.core.expr.portable.validation;

import com.torneno.core.expr.portable.Value;

abstract class TextArrayValidator {

  /**
   * Returns the array length, or 0 for a null array, so callers can compare counts. A hook that
   * throws stops the walk at the first bad element.
   */
  final int validate(final Value<String[]> v) {
    if (isNull(v)) {
      nullArray();
      return 0;
    }
    String[] array = v.getValue();
    int length = array.length;
    for (int i = 0; i < length; i++) {
      validateElement(array[i], i);
    }
    return length;
  }

  private boolean isNull(final Value<String[]> v) {
    return null == v || v.isNull();
  }

  abstract void nullArray();

  private void validateElement(final String element, final int index) {
    if (null == element) {
      nullElement(index);
      return;
    }
    if (element.isEmpty()) {
      emptyItem(index);
      return;
    }
    validateNonNullElement(element, index);
  }

  abstract void nullElement(int index);

  abstract void emptyItem(int index);

  abstract void validateNonNullElement(String element, int index);

  @Override
  public abstract String toString();

}
