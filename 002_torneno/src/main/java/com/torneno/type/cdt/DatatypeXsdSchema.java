package com.torneno.type.cdt;

import com.torneno.suiteapi.type.Datatype;
import com.torneno.suiteapi.type.NamedTypedValue;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.suiteapi.type.TypedValue;

import javax.xml.namespace.QName;

/**
 * The system type DatatypeXsdSchema: the XSD schema of a datatype as the data type designer edits
 * it. This class reads a value of the type by the names of its fields.
 */
public class DatatypeXsdSchema {

  public static final QName QNAME = new QName("http://www.appian.com/ae/types/2009", "DatatypeXsdSchema");

  private final TypedValue value;
  private final NamedTypedValue[] fields;

  public DatatypeXsdSchema(TypedValue value, TypeService typeService) {
    this.value = value;
    Datatype datatype = typeService.getType(value.getInstanceType());
    this.fields = datatype.getInstanceProperties();
  }

  /**
   * The local name of the datatype the schema defines.
   */
  public String getName() {
    return (String) getField("name");
  }

  /**
   * The namespace of the datatype the schema defines.
   */
  public String getNamespace() {
    return (String) getField("namespace");
  }

  private Object getField(String fieldName) {
    Object[] fieldValues = (Object[]) value.getValue();
    for (int i = 0; fields != null && i < fields.length; i++) {
      if (fieldName.equals(fields[i].getName())) {
        return fieldValues == null ? null : fieldValues[i];
      }
    }
    return null;
  }
}
