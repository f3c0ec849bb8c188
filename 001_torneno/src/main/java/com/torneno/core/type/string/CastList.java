/*
 * Joins list items into one string separated by "; ", converting each item with Data.toString for
 * the element type. Record-map lists go to CastRecordMapListToString, and a non-list value is
 * treated as a one-item list. A list of lists is wrapped in braces.
 */
package com.torneno.core.type.string;

import com.torneno.core.Data;
import com.torneno.core.expr.portable.PortableArray;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.type.Cast;
import com.torneno.core.type.RecordMapCastUtil;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

public class CastList extends Cast {
  private static final String BEGIN_LIST_OF_LIST = "{";
  private static final String END_LIST_OF_LIST = "}";
  private static final String DEFAULT_DELIMITER = ";";
  protected static final String DEFAULT_DELIMITER_WITH_SPACE = DEFAULT_DELIMITER + " ";

  public <T> T cast(Type<T> to, Type from, Object value, Session session) throws InvalidTypeException {
    if (value == null) {
      return (T) "";
    }

    // Record map lists are formatted by CastRecordMapListToString
    boolean isRecordMapList = RecordMapCastUtil.isRecordMapList(from, value);
    if (isRecordMapList) {
      CastRecordMapListToString castRecordMapListToString = new CastRecordMapListToString();
      return castRecordMapListToString.cast(to, from, value, session);
    }

    Type fromTypeId;

    // Wrapping a scalar in a one-element array lets the same loop format it, using the source type
    // for the item.
    if (!from.isListType()) {
      fromTypeId = from;
      value = new Object[] {
          value
      };

    } else {
      fromTypeId = from.typeOf();
    }

    StringBuilder sb = new StringBuilder();
    boolean lt = false;
    // If typeOf throws, the failure is ignored and no braces are added.
    try {
      lt = from.typeOf().isListType();
    } catch (Exception e) {
    }
    if (lt) {
      sb.append(BEGIN_LIST_OF_LIST);
    }
    int length = PortableArray.getLength(value);
    for (int i = 0; i < length; i++) {
      if (i != 0) {
        sb.append(DEFAULT_DELIMITER_WITH_SPACE);
      }

      Object item = PortableArray.get(value, i);

      // A null item string is skipped but its delimiter remains, so the items a, null and b give
      // "a; ; b".
      String string = Data.toString(fromTypeId, item, session);
      if (string != null) {
        sb.append(string);
      }
    }
    if (lt) {
      sb.append(END_LIST_OF_LIST);
    }

    return (T) sb.toString();
  }

}
