package com.torneno.type.cdt;

import javax.xml.namespace.QName;

/**
 * The system type DatatypeXsdElement: one element of the XSD schema of a datatype. Values of it are records of that type.
 */
public final class DatatypeXsdElement {

  public static final QName QNAME = new QName("http://www.appian.com/ae/types/2009", "DatatypeXsdElement");

  private DatatypeXsdElement() {
  }
}
