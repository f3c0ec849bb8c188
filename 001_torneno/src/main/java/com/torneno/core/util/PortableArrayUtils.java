/*
 * Array and list helpers that copy with System.arraycopy, either into arrays the caller supplies
 * or, for the primitive appendAllInto forms, into arrays sized by allLength. The append and length
 * helpers treat a null input array as empty, while removeAtIndexInto needs a non-null input. The
 * Into methods never check the output's size: the caller must pass an array with at least the
 * needed slots, or arraycopy and the element store throw IndexOutOfBoundsException, and any extra
 * slots are left untouched.
 */
package com.torneno.core.util;

import static java.lang.System.arraycopy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Stream;

/**
 * Collection of array utilities that are okay to use in Portable code.
 */
public final class PortableArrayUtils {

  private PortableArrayUtils() { }

  /**
   * Copies every element except the one at index and closes the gap, so outputArray needs length -
   * 1 slots. For [a,b,c] and index 1, the first copy moves a to slot 0 and the second moves the
   * one element after the index (c) into slot 1, giving [a,c]. The range check runs first, so an
   * empty input always throws.
   */
  public static <T> T[] removeAtIndexInto(T[] inputArray, int index, T[] outputArray) {
    int length = inputArray.length, lastIndex = length - 1;
    if (index < 0 || index >= length) {
      throw new IndexOutOfBoundsException(String.valueOf(index) + " of " + length);
    }
    // Skipped when removing the first element, since nothing comes before it.
    if (index > 0) {
      arraycopy(inputArray, 0, outputArray, 0, index);
    }
    // Skipped when removing the last element, since nothing comes after it.
    if (index < lastIndex) {
      arraycopy(inputArray, index + 1, outputArray, index, length - index - 1);
    }
    return outputArray;
  }

  /**
   * Copies the input and stores element in the slot just past it, so outputArray needs input
   * length + 1 slots; a null input gives a one-element result in slot 0.
   */
  public static <T> T[] appendElementInto(T[] inputArray, T element, T[] outputArray) {
    if (inputArray != null) {
      arraycopy(inputArray, 0, outputArray, 0, inputArray.length);
      outputArray[inputArray.length] = element;
    } else {
      outputArray[0] = element;
    }
    return outputArray;
  }

  public static boolean[] appendElementInto(boolean[] inputArray, boolean element, boolean[] outputArray) {
    if (inputArray != null) {
      arraycopy(inputArray, 0, outputArray, 0, inputArray.length);
      outputArray[inputArray.length] = element;
    } else {
      outputArray[0] = element;
    }
    return outputArray;
  }

  /**
   * Inserts element at index by shifting the tail right by one. For [a,b] and index 1, a is copied
   * to slot 0, b to slot 2, then x lands in slot 1, giving [a,x,b]. Index may equal the input
   * length to append at the end; a larger index makes the first arraycopy throw.
   */
  public static <T> T[] appendElementIntoAt(T[] inputArray, T element, T[] outputArray, int index) {
    if (inputArray != null) {
      int backLength = inputArray.length - index;
      if (index > 0) {
        arraycopy(inputArray, 0, outputArray, 0, index);
      }
      if (backLength > 0) {
        arraycopy(inputArray, index, outputArray, index + 1, backLength);
      }
      outputArray[index] = element;
    } else {
      // With no input only position 0 exists, so any other index is rejected.
      if (index != 0) {
        throw new IndexOutOfBoundsException();
      }
      outputArray[0] = element;
    }
    return outputArray;
  }

  /**
   * Counts a null array as zero-length, so the result is the size an appendAllInto output needs;
   * for example, lengths 3 and null give 3.
   */
  public static <T> int allLength(T[] inputArrayLeft, T[] inputArrayRight) {
    if (inputArrayLeft != null && inputArrayRight != null) {
      return inputArrayLeft.length + inputArrayRight.length;
    } else if (inputArrayLeft != null) {
      return inputArrayLeft.length;
    } else if (inputArrayRight != null) {
      return inputArrayRight.length;
    }
    return 0;
  }

  public static int allLength(int[] inputArrayLeft, int[] inputArrayRight) {
    if (inputArrayLeft != null && inputArrayRight != null) {
      return inputArrayLeft.length + inputArrayRight.length;
    } else if (inputArrayLeft != null) {
      return inputArrayLeft.length;
    } else if (inputArrayRight != null) {
      return inputArrayRight.length;
    }
    return 0;
  }

  public static int allLength(double[] inputArrayLeft, double[] inputArrayRight) {
    if (inputArrayLeft != null && inputArrayRight != null) {
      return inputArrayLeft.length + inputArrayRight.length;
    } else if (inputArrayLeft != null) {
      return inputArrayLeft.length;
    } else if (inputArrayRight != null) {
      return inputArrayRight.length;
    }
    return 0;
  }

  public static int allLength(boolean[] inputArrayLeft, boolean[] inputArrayRight) {
    if (inputArrayLeft != null && inputArrayRight != null) {
      return inputArrayLeft.length + inputArrayRight.length;
    } else if (inputArrayLeft != null) {
      return inputArrayLeft.length;
    } else if (inputArrayRight != null) {
      return inputArrayRight.length;
    }
    return 0;
  }

  /**
   * Copies left then right into the caller-supplied outputArray, which should be sized with
   * allLength; if both inputs are null, outputArray is returned unchanged.
   */
  public static <T> T[] appendAllInto(T[] inputArrayLeft, T[] inputArrayRight, T[] outputArray) {
    if (inputArrayLeft != null) {
      int inputArrayLeftLength = inputArrayLeft.length;
      arraycopy(inputArrayLeft, 0, outputArray, 0, inputArrayLeftLength);
      if (inputArrayRight != null) {
        arraycopy(inputArrayRight, 0, outputArray, inputArrayLeftLength, inputArrayRight.length);
      }
    } else if (inputArrayRight != null) {
      arraycopy(inputArrayRight, 0, outputArray, 0, inputArrayRight.length);
    }
    return outputArray;
  }

  /**
   * Allocates its own result sized by allLength and fills it left then right; two null inputs give
   * an empty array, not null.
   */
  public static double[] appendAllInto(double[] inputArrayLeft, double[] inputArrayRight) {
    double[] outputArray = new double[allLength(inputArrayLeft, inputArrayRight)];
    if (inputArrayLeft != null) {
      int inputArrayLeftLength = inputArrayLeft.length;
      if (inputArrayRight != null) {
        arraycopy(inputArrayLeft, 0, outputArray, 0, inputArrayLeftLength);
        arraycopy(inputArrayRight, 0, outputArray, inputArrayLeftLength, inputArrayRight.length);
      } else {
        arraycopy(inputArrayLeft, 0, outputArray, 0, inputArrayLeftLength);
      }
    } else if (inputArrayRight != null) {
      arraycopy(inputArrayRight, 0, outputArray, 0, inputArrayRight.length);
    }
    return outputArray;
  }

  public static int[] appendAllInto(int[] inputArrayLeft, int[] inputArrayRight) {
    int[] outputArray = new int[allLength(inputArrayLeft, inputArrayRight)];
    if (inputArrayLeft != null) {
      int inputArrayLeftLength = inputArrayLeft.length;
      if (inputArrayRight != null) {
        arraycopy(inputArrayLeft, 0, outputArray, 0, inputArrayLeftLength);
        arraycopy(inputArrayRight, 0, outputArray, inputArrayLeftLength, inputArrayRight.length);
      } else {
        arraycopy(inputArrayLeft, 0, outputArray, 0, inputArrayLeftLength);
      }
    } else if (inputArrayRight != null) {
      arraycopy(inputArrayRight, 0, outputArray, 0, inputArrayRight.length);
    }
    return outputArray;
  }

  public static boolean[] appendAllInto(boolean[] inputArrayLeft, boolean[] inputArrayRight) {
    boolean[] outputArray = new boolean[allLength(inputArrayLeft, inputArrayRight)];
    if (inputArrayLeft != null) {
      int inputArrayLeftLength = inputArrayLeft.length;
      if (inputArrayRight != null) {
        arraycopy(inputArrayLeft, 0, outputArray, 0, inputArrayLeftLength);
        arraycopy(inputArrayRight, 0, outputArray, inputArrayLeftLength, inputArrayRight.length);
      } else {
        arraycopy(inputArrayLeft, 0, outputArray, 0, inputArrayLeftLength);
      }
    } else if (inputArrayRight != null) {
      arraycopy(inputArrayRight, 0, outputArray, 0, inputArrayRight.length);
    }
    return outputArray;
  }

  /**
   * A null varargs array, as from newArrayList((T[]) null), yields an empty list instead of
   * throwing; null elements inside the array are kept.
   */
  public static <T> List<T> newArrayList(T... elements) {
    if (elements == null) {
      return new ArrayList<T>();
    }

    final ArrayList<T> list = new ArrayList<T>(elements.length);
    for (T element : elements) {
      list.add(element);
    }

    return list;
  }

  /**
   * Takes a raw Collection, so element types are not checked here; a null collection yields an
   * empty list.
   */
  public static <T> List<T> newArrayList(Collection elements) {
    if (elements == null) {
      return new ArrayList<T>();
    }

    final ArrayList<T> list = new ArrayList<T>(elements.size());
    list.addAll(elements);

    return list;
  }

  /**
   * New array that is identical to the input array.
   */
  public static <T> T[] cloneOf(T[] array) {
    // array.clone() is shallow: the new array holds the same element references.
    return array == null ? null : array.clone();
  }

  public static <T> Stream<T> stream(T[] array) {
    // Lets callers stream an array that may be null without a separate check.
    return array == null ? Stream.empty() : Arrays.stream(array);
  }

  public static boolean isEmpty(Object[] array) {
    return array == null || array.length == 0;
  }

}
