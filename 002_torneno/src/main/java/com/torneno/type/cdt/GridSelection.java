package com.torneno.type.cdt;

import javax.xml.namespace.QName;

/**
 * The system type GridSelection: the rows selected in a paging grid, with its paging. Values of it are records of that type.
 */
public final class GridSelection {

  public static final QName QNAME = new QName("http://www.appian.com/ae/types/2009", "GridSelection");

  private GridSelection() {
  }
}
