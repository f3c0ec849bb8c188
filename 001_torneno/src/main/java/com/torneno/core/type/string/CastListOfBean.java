/*
 * Renders a list of beans as "[LIST_OF_BEAN:" followed by each bean formatted by
 * CastBean.beanToString, separated by commas, then a closing bracket. The value may arrive as a
 * single wrapper node whose value holds the child array, or as the child array itself.
 */
package com.torneno.core.type.string;

import com.torneno.core.expr.portable.PortableNamedTypedValueWithChildren;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.type.Cast;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

public class CastListOfBean extends Cast {

  public <T> T cast(Type<T> to, @SuppressWarnings("rawtypes") Type from, Object value, Session session)
      throws InvalidTypeException {
    if (value == null) {
      return (T) "";
    } else if (value instanceof PortableNamedTypedValueWithChildren) {
      return (T) listOfBeanToString(session, (PortableNamedTypedValueWithChildren) value);
    } else {
      // Any value that is not the wrapper node must be a child array, or the cast fails with
      // ClassCastException.
      return (T) listOfBeanToString(session, (PortableNamedTypedValueWithChildren[]) value);
    }
  }

  public static String listOfBeanToString(Session session, PortableNamedTypedValueWithChildren acp)
      throws InvalidTypeException {
    PortableNamedTypedValueWithChildren[] children = (PortableNamedTypedValueWithChildren[]) acp.getValue();
    return listOfBeanToString(session, children);
  }

  public static String listOfBeanToString(Session session, PortableNamedTypedValueWithChildren[] children)
      throws InvalidTypeException {
    StringBuilder sb = new StringBuilder();
    sb.append("[");
    sb.append("LIST_OF_BEAN:");
    // An empty array gives "[LIST_OF_BEAN:]", and two beans are joined with a comma and a space.
    for (int i = 0, length = children.length; i < length; i++) {
      if (i != 0) {
        sb.append(", ");
      }
      sb.append(CastBean.beanToString(session, children[i]));
    }
    sb.append("]");
    return sb.toString();
  }

}
