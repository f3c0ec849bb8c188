/*
 * Renders a list of beans as [LIST_OF_BEAN:...], with each child rendered by CastBean.beanToString
 * and separated by ", ". cast accepts either a TypedVariable holding the child array or the array
 * itself. Both routes end in the array overload.
 */
package com.torneno.core.type.string;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.type.Cast;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.suiteapi.process.TypedVariable;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

public class CastListOfBean extends Cast
{
  public <T> T cast(Type<T> to, Type from, Object value, com.torneno.core.expr.portable.common.Session session) throws com.torneno.suiteapi.type.exceptions.InvalidTypeException
  {
    if (value == null)
      return (T) "";
    if (value instanceof TypedVariable) {
      return (T) listOfBeanToString(session, (TypedVariable) value);
    }
    return (T) listOfBeanToString(session, (TypedVariable[]) value);
  }
 
  public static String listOfBeanToString(Session session, TypedVariable acp) throws com.torneno.suiteapi.type.exceptions.InvalidTypeException
  {
    // The variable's value must be a TypedVariable array.
    TypedVariable[] children = (TypedVariable[]) acp.getValue();
    return listOfBeanToString(session, children);
  }

  /**
   * An empty array still yields the prefix and the closing bracket: [LIST_OF_BEAN:].
   */
  public static String listOfBeanToString(Session session, TypedVariable[] children) throws InvalidTypeException
  {
    StringBuilder sb = new StringBuilder();
    sb.append("[");
    sb.append("LIST_OF_BEAN:");
    int length = children.length;
    for (int i = 0; i < length; i++) {
      if (i != 0)
        sb.append(", ");
      sb.append(CastBean.beanToString(session, children[i]));
    }
    sb.append("]");
    return sb.toString();
  }
}
