/*
 * Builds a CDT record of the target type from a FieldAddressable source by matching target
 * properties to source fields by name and casting each matched value through Data.cast. RecordMap
 * sources go to RecordMapCastUtil instead. Fields that are unmatched or fail to cast keep the
 * target field type's null, and the finished record passes through the evaluation environment's
 * validation before it is returned.
 */
package com.torneno.core.type.record;

import com.torneno.core.Data;
import com.torneno.core.data.FieldAddressable;
import com.torneno.core.data.RecordMap;
import com.torneno.core.data.RecordMapDataSupplier;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.portable.PropertyDescriptor;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.expr.portable.environment.EvaluationEnvironment;
import com.torneno.core.type.Cast;
import com.torneno.core.type.RecordMapCastUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * It casts a fieldAddressable value to a CDT record value
 */
public class CastFieldAddressable extends Cast {
  /**
   * When true, the source's instance properties are ignored and each source field is wrapped as a
   * Variant before it is cast.
   */
  private final boolean fromDictionary;
  private static final Logger LOG = LoggerFactory.getLogger(CastFieldAddressable.class);

  public CastFieldAddressable(boolean fromDictionary) {
    this.fromDictionary = fromDictionary;
  }

  @Override
  public <T> T cast(Type<T> to, Type from, Object value, Session session) {
    return castFieldAddressable(to, from, value, session, this.fromDictionary);
  }

  public static <T> T castFieldAddressable(Type<T> to, Type from, Object value, Session session, boolean fromDictionary) {
    if (value == null) {
      return null;
    }

    // A null array marks the dictionary path; the loop below tests for it rather than reading the
    // flag again.
    PropertyDescriptor[] fromInstanceProperties = (fromDictionary) ? null : from.getInstanceProperties();

    FieldAddressable fromFieldAddressable = (FieldAddressable) value;

    // If going from RecordMap to a CDT we need to handle through RecordMapCastUtil
    if (from.isType(Type.RECORD_MAP)) {
      RecordMap fromRecordMap = (RecordMap) value;
      RecordMapDataSupplier recordMapDataSupplier = RecordMapDataSupplier.getSupplierFromSession(session);
      return RecordMapCastUtil.castRecordMapToCdt(to, fromRecordMap, recordMapDataSupplier, session);
    }

    PropertyDescriptor[] toInstanceProperties = to.getInstanceProperties();

    int length = toInstanceProperties.length;
    Object[] fields = new Object[length];
    for (int i = 0; i < length; i++) {
      String name = toInstanceProperties[i].getName();
      // A negative j skips the copy: with target fields [id, name] and a source holding only name,
      // id keeps its type's nullOf value and name is cast from the source's index.
      int j = fromFieldAddressable.getIndex(name);

      Type toFieldType = toInstanceProperties[i].getType();
      Object source = toFieldType.nullOf();
      if (j >= 0) {
        Type fromFieldType;
        Object fromValue;

        if (fromInstanceProperties == null) {
          fromFieldType = Type.VARIANT;
          fromValue = new Variant((Value)fromFieldAddressable.getAtIndex(j));
        } else {
          // fromInstanceProperties is indexed with the source index j, so the source's property
          // order must match its getIndex positions.
          fromFieldType = fromInstanceProperties[j].getType();
          fromValue = fromFieldAddressable.getAtIndex(j);
        }

        try {
          source = Data.cast(toFieldType, fromFieldType, fromValue, session);
        } catch (Exception e) {
          if (LOG.isDebugEnabled()) {
            LOG.debug("Unable to cast from " + fromFieldType.toString() + " to " + toFieldType.toString());
          }
        }
      }
      fields[i] = source;
    }

    Value recordValue = to.valueOf((T) new com.torneno.core.data.Record(to, fields));
    return validate(recordValue);
  }

  private static <T> T validate(Value recordValue) {
    return (T) EvaluationEnvironment.getValidation().validate(recordValue, null, null, null).getValue();
  }
}
