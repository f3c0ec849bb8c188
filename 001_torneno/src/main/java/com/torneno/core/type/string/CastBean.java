/*
 * Renders a bean, or an array of beans, as text. A single bean becomes "[BEAN:" followed by
 * name=value pairs separated by ", " and a closing bracket, while arrays are handed to
 * CastListOfBean.
 */
package com.torneno.core.type.string;

import com.torneno.core.API;
import com.torneno.core.expr.portable.PortableNamedTypedValueWithChildren;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.type.Cast;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

public class CastBean extends Cast {

    @Override
    public <T> T cast(Type<T> to, Type from, Object value, Session session) throws InvalidTypeException {
        if (value == null) return (T) "";

        if (value instanceof PortableNamedTypedValueWithChildren) {
            return (T) beanToString(session, (PortableNamedTypedValueWithChildren) value);
        } else {
            // Any non-null value that is not a single bean is taken to be a bean array, and the
            // cast fails if it is not one.
            return (T) CastListOfBean.listOfBeanToString(session, (PortableNamedTypedValueWithChildren[]) value);
        }
    }

    public static String beanToString(Session session, PortableNamedTypedValueWithChildren acp) throws InvalidTypeException {
        PortableNamedTypedValueWithChildren[] ntv = acp.children();
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        sb.append("BEAN:");
        for (int i = 0, n = ntv.length; i < n; ++i) {
            if (i != 0) sb.append(", ");
            sb.append(ntv[i].getName());
            sb.append("=");
            PortableNamedTypedValueWithChildren tv = ntv[i];
            // Each child is turned back into a value by API.typedValueToValue and printed with the
            // session. For example, children named a and b give "[BEAN:a=<a text>, b=<b text>]".
            sb.append(API.typedValueToValue(tv).toString(session));
        }
        sb.append("]");
        return sb.toString();
    }
}
