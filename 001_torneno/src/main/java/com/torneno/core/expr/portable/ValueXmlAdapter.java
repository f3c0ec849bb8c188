/*
 * JAXB adapter that maps Value properties to a placeholder bound to the schema type Variant. Both
 * unmarshal and marshal return null. The placeholder's getters return new empty collections on
 * each call, taking any mixed elements and any attributes, so no content is carried between Value
 * and XML.
 */
package com.torneno.core.expr.portable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAnyAttribute;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlMixed;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlAdapter;
import javax.xml.namespace.QName;

final class ValueXmlAdapter extends XmlAdapter<ValueXmlAdapter.ValueJaxbPlaceHolder, Value> {

  @Override
  public Value unmarshal(ValueJaxbPlaceHolder v) {
    return null;
  }

  @Override
  public ValueJaxbPlaceHolder marshal(Value v) {
    return null;
  }

  @XmlType(namespace = "http://www.appian.com/ae/types/2009", name = "Variant")
  public static class ValueJaxbPlaceHolder {
    @XmlAnyElement
    @XmlMixed
    final List<Object> getContent() {
      return new ArrayList<Object>();
    }

    @XmlAnyAttribute
    final Map<QName, String> getAttributes() {
      return new HashMap<QName, String>();
    }
  }
}
