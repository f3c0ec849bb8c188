package com.torneno.type.cdt;

import com.torneno.suiteapi.type.TypeService;
import com.torneno.suiteapi.type.TypedValue;

import javax.xml.namespace.QName;

/**
 * The system type UiConfig: how an embedded interface is evaluated, with the updates to apply to it.
 */
public class UiConfig {

  public static final QName QNAME = new QName("http://www.appian.com/ae/types/2009", "UiConfig");

  private final TypeService typeService;
  private TypedValue updates;

  public UiConfig(TypeService typeService) {
    this.typeService = typeService;
  }

  public TypedValue getUpdates() {
    return updates;
  }

  public void setUpdates(TypedValue updates) {
    this.updates = updates;
  }

  /**
   * This configuration as a value of its type; its one field is updates.
   */
  public TypedValue toTypedValue() {
    return new TypedValue(typeService.getTypeByQualifiedName(QNAME).getId(), new Object[] {updates});
  }
}
