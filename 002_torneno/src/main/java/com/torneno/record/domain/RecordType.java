package com.torneno.record.domain;

import com.torneno.core.expr.portable.PropertyDescriptor;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.cdt.RecordTypeConstants;

import javax.xml.namespace.QName;

/**
 * A record type as the server keeps it.
 */
public class RecordType {

  public static final QName QNAME = RecordTypeConstants.QNAME;

  /**
   * The property that holds the id of each record of a record type.
   */
  public static final PropertyDescriptor RECORD_ID_PROP_DESC = new PropertyDescriptor(Type.INTEGER, "id");

  private final Long id;

  public RecordType(Long id) {
    this.id = id;
  }

  public Long getId() {
    return id;
  }
}
