package com.torneno.core.type.map;

import com.torneno.core.expr.portable.RecordProxyDatatypeUtils;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.type.Cast;
import com.torneno.core.type.common.CastHead;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

import java.util.Objects;

/*
 * Casts a variant list, or a record map list of the target type, by taking its head.
 */
public class CastRecordMapList extends Cast {
  /**
   * This is fully qualified to use the recordmap package's class, not the same-named one in the
   * map package.
   */
  public static final Cast CAST_INVALID = new com.torneno.core.type.recordmap.CastEmptyListOrInvalid();
  public static final Cast CAST_HEAD = new CastHead();

  @Override
  public <T> T cast(Type<T> to, Type from, Object value, Session session) throws InvalidTypeException {
    Type fromScalarType = from.typeOf();
    boolean isRecordMapList = from.isListType() && RecordProxyDatatypeUtils.isRecordProxyDatatype(fromScalarType.getQName());
    boolean isVariantList = Type.LIST_OF_VARIANT.equals(from);

    // A record map list qualifies only when its element type id equals the target's. A variant
    // list always qualifies.
    if (isVariantList || (isRecordMapList && Objects.equals(to.getTypeId(), fromScalarType.getTypeId()))) {
      // If the conditions check out, register the dynamic cast for these types.
      Cast.registerDynamicCast(to, from, CAST_HEAD);
      return CAST_HEAD.cast(to, from, value, session);
    } else {
      // Else, only an empty list or null can be cast
      return CAST_INVALID.cast(to, from, value, session);
    }
  }
}
