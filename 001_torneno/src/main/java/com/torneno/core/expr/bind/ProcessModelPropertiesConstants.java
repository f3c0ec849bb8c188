package com.torneno.core.expr.bind;

import javax.xml.namespace.QName;

/**
 * The qualified name of the ProcessModelProperties type.
 */
public final class ProcessModelPropertiesConstants {
  private ProcessModelPropertiesConstants() {

  }

  public static final QName QNAME = new QName("http://www.appian.com/ae/types/2009", "ProcessModelProperties");
}
