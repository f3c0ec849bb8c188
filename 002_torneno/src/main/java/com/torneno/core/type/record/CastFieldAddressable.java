package com.torneno.core.type.record;

import com.torneno.common.config.ApplicationContextHolder;
import com.torneno.core.CoreConfiguration;
import com.torneno.core.Data;
import com.torneno.core.data.FieldAddressable;
import com.torneno.core.data.Record;
import com.torneno.core.data.Variant;
import com.torneno.core.data.validation.Validation;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.op.Select;
import com.torneno.core.type.Cast;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.suiteapi.type.NamedTypedValue;

/**
 * Casts a Record or Dictionary to the record type `to` by matching field names. `fromDictionary`
 * says whether the source fields lack declared types.
 */
public class CastFieldAddressable extends Cast {
  private final boolean fromDictionary;

  public CastFieldAddressable(boolean fromDictionary) {
    this.fromDictionary = fromDictionary;
  }

  @Override
  public <T> T cast(Type<T> to, Type from, Object value, Session session) {
    return castFieldAddressable(to, from, value, session, fromDictionary);
  }



  /**
   * Converts a FieldAddressable to a Record.  The FieldAddressable may be a Record or Dictionary.
   *
   * @param to
   * @param from
   * @param value
   * @param session
   * @return A Record (compatible with to)
   */
  public static <T> T castFieldAddressable(Type<T> to, Type from, Object value, Session session, boolean fromDictionary) {
    if (value == null) {
      return null;
    }

    // A dictionary has no declared field types, so this is null and each matched field is read
    // below as a Variant.
    Type.PropertyDescriptor[] fromInstanceProperties = fromDictionary ? null : from.getInstanceProperties();
    FieldAddressable fromFieldAddressable = (FieldAddressable) value;
    Type.PropertyDescriptor[] toInstanceProperties = to.getInstanceProperties();

    // For each end type field...
    int length = toInstanceProperties.length;
    Object fields[] = new Object[length];
    for (int i = 0; i < length; i++) {
      String name = toInstanceProperties[i].getName();

      // Find the start field by name.
      // If the types of the fields differ attempt to convert.
      // If it's not a convertible mismatch...
      //   If it's a union: look for a field in the from record that corresponds to the internal
      //                    metadata entry for the union assigned to this field and cast to to the appropriate field.
      //   Otherwise:  Create the field with a null value
      int j = fromFieldAddressable.getIndex(name);
      Type toFieldType = toInstanceProperties[i].getType();
      // Each target field starts as its type's null, and keeps it when no source field matches or
      // the cast fails.
      Object source = toFieldType.nullOf();
      if (j >= 0) {
        Type fromFieldType;
        Object fromValue;
        if (fromInstanceProperties == null) {
          fromFieldType = Type.VARIANT;
          // The dictionary entry is wrapped in a Variant so Data.cast converts from the entry's
          // own runtime type.
          fromValue = new Variant((Value) fromFieldAddressable.getAtIndex(j));
        } else {
          fromFieldType = fromInstanceProperties[j].getType();
          fromValue = fromFieldAddressable.getAtIndex(j);
        }
        try {
          // A failed field cast is swallowed so that one bad field cannot fail the whole record.
          source = Data.cast(toFieldType, fromFieldType, fromValue, session);
        } catch (Exception ignorable) {
          // cast fails just return null
        }
      } else if (CoreConfiguration.isUnionIndexingEnabled()) {
        if (fromDictionary) {
          if (toFieldType.isType(Type.UNION)) {
            NamedTypedValue[] tprops = toFieldType.getDatatype().getTypeProperties();
            if (tprops != null) {
              String[] keys = null;
              Number[] types = null;
              // Reads the union's "keys" and "types" properties and stops as soon as both are
              // found.
              for (int k = 0; k < tprops.length; k++) {
                String propName = tprops[k].getName();
                if ("keys".equals(propName)) {
                  keys = (String[]) tprops[k].getValue();
                  if (types != null) {
                    break;
                  }
                } else if ("types".equals(propName)) {
                  types = (Number[]) tprops[k].getValue();
                  if (keys != null) {
                    break;
                  }
                }
              }
              // If either property is missing or their lengths differ, there is no union lookup
              // and the field stays null.
              if (keys != null && types != null && keys.length == types.length) {
                outerloop:
                for (int k = 0; k < keys.length; k++) {
                  String expectUnionKeyword = keys[k];
                  int fieldCount = fromFieldAddressable.getFieldCount();
                  String[] fieldKeys = fromFieldAddressable.getFieldKeys();
                  // look for case sensitive
                  for (int m = 0; m < fieldCount; m++) {
                    if (expectUnionKeyword.equals(fieldKeys[m])) {
                      Type fromFieldType = Type.VARIANT;
                      Object fromValue = new Variant((Value)fromFieldAddressable.getAtIndex(m));
                      try {
                        source = Data.cast(toFieldType, fromFieldType, fromValue, session);
                      } catch (Exception e) {
                        // cast failed
                      }
                      break outerloop;
                    }
                  }
                  // look for case insensitive
                  for (int m = 0; m < fieldCount; m++) {
                    if (expectUnionKeyword.equalsIgnoreCase(fieldKeys[m])) {
                      Type fromFieldType = Type.VARIANT;
                      Object fromValue = new Variant((Value)fromFieldAddressable.getAtIndex(m));
                      try {
                        source = Data.cast(toFieldType, fromFieldType, fromValue, session);
                      } catch (Exception e) {
                        // cast failed
                      }
                      break outerloop;
                    }
                  }

                }
              }
            }
          }
        } else {
          // For a typed source, the union entry is located among the source type's properties. It
          // is cast only if the stored Variant's type equals the expected union type.
          Select.UnionLocator unionLocator = Select.findUnionLocator(from.getDatatype().getInstanceProperties(), name);
          if (unionLocator != null) {
            Object item = fromFieldAddressable.getAtIndex(unionLocator.getIndex());
            if (item instanceof Variant) {
              Variant found = (Variant) item;
              if (found.getType().equals(unionLocator.getExpectedUnionType())) {
                try {
                  source = Data.cast(toFieldType, found.getType(), found.getValue(), session);
                } catch (Exception ignorable) {
                  // This cast can fail if the union doesn't match a member; the field stays null.
                }
              }
            }
          }
        }
      }
      fields[i] = source;
    }

    // The record is built for `to` and passed through validation before being returned.
    Record result = new Record(to, fields);

    Value recordValue = to.valueOf((T) result);
    return validate(recordValue);
  }

  /**
   * Looked up from the application context on first use, then shared by every caller.
   */
  private static Validation validation;

  private static <T> T validate(Value recordValue) {
    if (validation == null) {
        validation = ApplicationContextHolder.getBean(Validation.class);
    }
    return (T) validation.validate(recordValue, null).getValue();
  }

}
