/*
 * Renders a bean, or an array of beans, as a string. A single TypedVariable is formatted by
 * beanToString, an array is handed to CastListOfBean.listOfBeanToString, and null gives an empty
 * string.
 */
package com.torneno.core.type.string;

import com.torneno.core.API;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.type.Cast;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.suiteapi.process.TypedVariable;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

@SuppressWarnings("PMD.ReplaceVectorWithList")
public class CastBean extends Cast {

  @Override
  public <T> T cast(Type<T> to, Type from, Object value, Session session) throws InvalidTypeException {
    if(value == null) {
      return (T)"";
    } else if(value instanceof TypedVariable){
      return (T)beanToString(session, (TypedVariable)value);
    } else {
      // Any value that is neither null nor a TypedVariable is treated as a TypedVariable array.
      return (T)CastListOfBean.listOfBeanToString(session, (TypedVariable[])value);
    }
  }

  public static String beanToString(Session session, TypedVariable typedVariable) throws InvalidTypeException {
    TypedVariable[] children = typedVariable.children();
    StringBuilder sb = new StringBuilder();
    sb.append("[");
    sb.append("BEAN:");
    int length = children.length;
    for (int i = 0; i < length; i++) {
      // Only entries after the first get the ", " prefix. So children a and b whose values print
      // as 1 and 2 yield [BEAN:a=1, b=2].
      if (i != 0) {
        sb.append(", ");
      }
      sb.append(children[i].getName());
      sb.append("=");
      TypedVariable tv = (TypedVariable)children[i];
      // API.typedValueToValue turns the child into a Value, so that its text comes from the
      // session-aware toString.
      sb.append(API.typedValueToValue(tv).toString(session));
    }
    sb.append("]");
    return sb.toString();
  }
}
