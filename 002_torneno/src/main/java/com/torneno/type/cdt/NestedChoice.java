package com.torneno.type.cdt;

import javax.xml.namespace.QName;

/**
 * The system type NestedChoice: a choice that may hold further choices, as a variable picker offers them. Values of it are records of that type.
 */
public final class NestedChoice {

  public static final QName QNAME = new QName("http://www.appian.com/ae/types/2009", "NestedChoice");

  private NestedChoice() {
  }
}
