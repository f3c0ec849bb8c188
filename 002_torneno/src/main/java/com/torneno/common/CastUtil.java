package com.torneno.common;

/**
 * Warning: do not put methods into this class that provide functionality other than
 * avoiding cast warnings with generics when doing double casts like:
 * (List<X>)(Object)myListOfY
 * For example, this class is not the place to put a method like toMap(), as that would
 * provide additional functionality. The Guava library has good utility classes.
 */
public final class CastUtil {
  private CastUtil() {
  }

  @SuppressWarnings("unchecked")
  public static <T> T cast(Object obj) {
    return (T) obj;
  }
}
