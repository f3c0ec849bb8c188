package com.torneno.core.expr.portable;

import java.util.Set;

import javax.xml.namespace.QName;

/**
 * Rejects a record type that is not among the types allowed to be written as a portable
 * expression.
 */
public final class PortableDatatypeRejecter {

  private PortableDatatypeRejecter() {
  }

  /**
   * @param portableTypeSet the names of the allowed types; null allows every type
   * @throws IllegalArgumentException if the type's name is not in the set
   */
  public static void approve(Type type, Set<QName> portableTypeSet) {
    if (portableTypeSet == null) {
      return;
    }
    QName name = type.getQName();
    if (!portableTypeSet.contains(name)) {
      throw new IllegalArgumentException("Type [" + name + "] is not portable");
    }
  }
}
