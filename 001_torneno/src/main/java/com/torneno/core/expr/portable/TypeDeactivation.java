package com.torneno.core.expr.portable;

import com.torneno.core.type.PortableDatatype;

import javax.xml.namespace.QName;

public final class TypeDeactivation {
  private TypeDeactivation() {
  }

  private static final int FLAG_DEACTIVATED = 0x80;
  private static final int FLAG_IMPORTING = 0x10;

  /**
   * Returns whether or not the type qualified name passed in is for a
   * deactivated version of a type, i.e. ends with '^' followed by digits.
   *
   * @param dtQName type qualified name
   * @return whether or not the type qualified name passed in is for a
   * deactivated version of a type
   */
  public static boolean isDeactivated(String dtQName) {
    if (dtQName == null)
      return false;
    int digits = 0;
    // Scans back from the end over digits. "Foo^12" is true, while "Foo^" and "Foo12" are false.
    for (int i = dtQName.length() - 1; i >= 0; --i) {
      char ch = dtQName.charAt(i);
      if (ch >= '0' && ch <= '9') {
        digits++;
      } else if (ch == '^') {
        return digits > 0;
      } else {
        return false;
      }
    }
    return false;
  }

  public static boolean isDeactivated(QName dtQName) {
    // A null QName throws here; only a null String returns false.
    return isDeactivated(dtQName.getLocalPart());
  }

  /**
   * Returns whether or not the type passed in is deactivated.
   *
   * Takes into account that we may be importing a deactivated version
   * of a type.
   */
  public static final boolean isDeactivated(PortableDatatype datatype) {
    // A type carrying the importing flag is not treated as deactivated, even when the deactivated
    // flag is set.
    return datatype.hasFlag(FLAG_DEACTIVATED) && !datatype.hasFlag(FLAG_IMPORTING);
  }
}
