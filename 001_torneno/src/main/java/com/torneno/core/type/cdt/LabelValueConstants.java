/*
 * Holds the XML qualified name of the LabelValue type, a fixed namespace URI plus local part.
 */
package com.torneno.core.type.cdt;

import javax.xml.namespace.QName;

public final class LabelValueConstants {

  private LabelValueConstants() {
    // utility class
  }

  public static final String LOCAL_PART = "LabelValue";

  public static final QName QNAME = new QName("http://www.appian.com/ae/types/2009", LOCAL_PART);
}
