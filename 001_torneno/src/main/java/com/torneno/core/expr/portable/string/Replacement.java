/*
 * Contract for one substitution slot of a formatted string, rendering it from plain text, from
 * objects within a session, or from one item of list values.
 */
package com.torneno.core.expr.portable.string;

import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.common.Session;

abstract class Replacement {

  public abstract CharSequence replace(CharSequence[] replacements);

  public abstract CharSequence replace(Session session, Object[] replacements);

  public abstract CharSequence replaceAt(Session session, int itemIndex, Value[] replacements);

}
