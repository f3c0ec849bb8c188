/*
 * Renders a type value as the QName.toString of its datatype's qualified name, which is
 * "{namespace}local" when a namespace is set; a null value gives the empty string.
 */
package com.torneno.core.type.string;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.type.Cast;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

import javax.xml.namespace.QName;

public class CastType extends Cast {

  @Override
  public <T> T cast(Type<T> to, Type from, Object value, Session session) throws  InvalidTypeException {
    Type typeAsValue = (Type) value;
    if(typeAsValue == null) {
      return (T) "";
    }
    QName qname = typeAsValue.getDatatype().getQualifiedName();
    return (T) qname.toString();
  }
}
