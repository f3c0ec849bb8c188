/*
 * Builds an int hash by folding values one at a time into a running total, where each step
 * computes mul * (total + add) + value and the total starts at 0. The append overloads turn each
 * kind of input into one or more int steps. hashCode returns the total so far, so the result
 * depends on both the values and the order of the append calls. The static hash runs a fresh
 * builder with the defaults 13, 7 and 0 over its arguments.
 */
package com.torneno.core.util;

public final class PortableHashCodeBuilder {

  private static final int MULTIPLIER = 13;

  private static final int ADDER = 7;

  /**
   * Value folded in for a null reference or a null array.
   */
  private static final int NULL = 0;

  private final int mul;

  private final int add;

  private final int nul;

  /**
   * Running total, changed by every append; it starts at 0.
   */
  private int hashCode;

  public PortableHashCodeBuilder(int mul, int add, int nul) {
    this.mul = mul;
    this.add = add;
    this.nul = nul;
  }

  public PortableHashCodeBuilder() {
    this(MULTIPLIER, ADDER, NULL);
  }

  /**
   * With the defaults, hash("a") is 13 * (0 + 7) + 97 = 188, since "a".hashCode() is 97; a second
   * argument is folded in on top of 188.
   */
  public static int hash(Object... objects) {
    PortableHashCodeBuilder hb = new PortableHashCodeBuilder();
    for (Object o : objects) {
      hb.append(o);
    }
    return hb.hashCode();
  }

  private void update(int i) {
    // Int arithmetic wraps on overflow, which keeps the result in range for a hash.
    hashCode = mul * (hashCode + add) + i;
  }

  private void update(long value) {
    // Folds the high 32 bits into the low 32 with XOR, the same reduction Long.hashCode uses.
    update((int) (value ^ (value >>> 32)));
  }

  private void update(Object o) {
    if (o == null) {
      update(nul);
    } else {
      update(o.hashCode());
    }
  }

  public PortableHashCodeBuilder append(Object value) {
    if (value == null) {
      update((Object) null);
    } else if (value instanceof Object[]) {
      return append((Object[]) value);
    } else if (value instanceof int[]) {
      return append((int[]) value);
    } else if (value instanceof double[]) {
      return append((double[]) value);
    } else if (value instanceof byte[]) {
      return append((byte[]) value);
    } else if (value instanceof short[]) {
      return append((short[]) value);
    } else if (value instanceof long[]) {
      return append((long[]) value);
    } else if (value instanceof float[]) {
      return append((float[]) value);
    } else if (value instanceof boolean[]) {
      return append((boolean[]) value);
    } else {
      update(value.hashCode());
    }
    return this;
  }

  public PortableHashCodeBuilder append(byte value) {
    update(value);
    return this;
  }

  public PortableHashCodeBuilder append(short value) {
    update(value);
    return this;
  }

  public PortableHashCodeBuilder append(int value) {
    update(value);
    return this;
  }

  public PortableHashCodeBuilder append(long value) {
    update(value);
    return this;
  }

  public PortableHashCodeBuilder append(boolean value) {
    update(value ? 1 : 0);
    return this;
  }

  public PortableHashCodeBuilder append(float value) {
    update(Float.floatToIntBits(value));
    return this;
  }

  public PortableHashCodeBuilder append(double value) {
    // Goes through append(long) so the 64-bit pattern is folded to 32 bits before the step.
    append(Double.doubleToLongBits(value));
    return this;
  }

  public PortableHashCodeBuilder append(Object[] o) {
    if (o != null) {
      int length = o.length;
      // The length is folded in before the elements, so [x] and [x, x] differ even though their
      // element steps repeat.
      update(length);
      for (int i = 0; i < length; i++) {
        update(o[i]);
      }
    } else {
      update((Object) null);
    }
    return this;
  }

  public PortableHashCodeBuilder append(byte[] o) {
    if (o != null) {
      int length = o.length;
      update(length);
      for (int i = 0; i < length; i++) {
        update(o[i]);
      }
    } else {
      update((Object) null);
    }
    return this;
  }

  public PortableHashCodeBuilder append(short[] o) {
    if (o != null) {
      int length = o.length;
      update(length);
      for (int i = 0; i < length; i++) {
        update(o[i]);
      }
    } else {
      update((Object) null);
    }
    return this;
  }

  public PortableHashCodeBuilder append(int[] o) {
    if (o != null) {
      int length = o.length;
      update(length);
      for (int i = 0; i < length; i++) {
        update(o[i]);
      }
    } else {
      update((Object) null);
    }
    return this;
  }

  public PortableHashCodeBuilder append(long[] o) {
    if (o != null) {
      int length = o.length;
      update(length);
      for (int i = 0; i < length; i++) {
        update(o[i]);
      }
    } else {
      update((Object) null);
    }
    return this;
  }

  public PortableHashCodeBuilder append(boolean[] o) {
    if (o != null) {
      int length = o.length;
      update(length);
      for (int i = 0; i < length; i++) {
        // Elements are boxed, so each contributes Boolean.hashCode (1231 for true, 1237 for false)
        // instead of the 1 or 0 that append(boolean) uses.
        update(Boolean.valueOf(o[i]));
      }
    } else {
      update((Object) null);
    }
    return this;
  }

  public PortableHashCodeBuilder append(float[] o) {
    if (o != null) {
      int length = o.length;
      update(length);
      for (int i = 0; i < length; i++) {
        update(Float.valueOf(o[i]));
      }
    } else {
      update((Object) null);
    }
    return this;
  }

  public PortableHashCodeBuilder append(double[] o) {
    if (o != null) {
      int length = o.length;
      update(length);
      for (int i = 0; i < length; i++) {
        update(Double.valueOf(o[i]));
      }
    } else {
      update((Object) null);
    }
    return this;
  }

  @Override
  public int hashCode() {
    return hashCode;
  }

}
