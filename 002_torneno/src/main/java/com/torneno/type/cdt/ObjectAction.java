package com.torneno.type.cdt;

import javax.xml.namespace.QName;

/**
 * The system type ObjectAction: an action on a design object. Values of it are records of that type.
 */
public final class ObjectAction {

  public static final QName QNAME = new QName("http://www.appian.com/ae/types/2009", "ObjectAction");

  private ObjectAction() {
  }
}
