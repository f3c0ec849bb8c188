/*
 * Holds the XML qualified name for the Writer type: fixed namespace URI plus local part.
 */
package com.torneno.core.type.cdt;

import javax.xml.namespace.QName;

public final class DelayedWriterConstants {

  private DelayedWriterConstants() {
    // utility class
  }

  public static final String LOCAL_PART = "Writer";

  public static final QName QNAME = new QName("http://www.appian.com/ae/types/2009", LOCAL_PART);
}
