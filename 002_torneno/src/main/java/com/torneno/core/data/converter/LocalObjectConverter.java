/*
 * Converts between the LocalObject form of users, groups, email recipients, documents and folders
 * and the Variant form used by core expressions. convertParameter reads the LocalObject's integer
 * type code and wraps its string or numeric id in the matching core Type. convertReturn reads a
 * Variant's integer type and rebuilds a LocalObject with the matching ObjectTypeMapping constant.
 * Inputs of other shapes or type codes mostly yield null rather than an exception.
 */
package com.torneno.core.data.converter;

import com.torneno.core.data.Variant;
import com.torneno.core.expr.portable.Type;
import com.torneno.kougar.mapper.parameters.ParameterConversionMap;
import com.torneno.kougar.mapper.returns.ReturnConversionMap;
import com.torneno.suiteapi.common.LocalObject;
import com.torneno.suiteapi.common.ObjectTypeMapping;
import com.torneno.suiteapi.common.TypeConverter;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

import org.apache.log4j.Logger;

class LocalObjectConverter extends TypeConverter {

  private static final Logger LOG = Logger.getLogger(LocalObjectConverter.class);

  /**
   * LocalObject is the value type for users(4097), groups(4096)
   * emailrecipient(4098), document(12288) and folder(12289).
   * It represents an external named object or id.
   */
  @Override
  public Object convertParameter(ParameterConversionMap m, Long typeId, Object value) throws InvalidTypeException {
    if (value == null) {
      return null;
    }

    // Only a single LocalObject or the first element of a LocalObject array is converted; further
    // array elements are ignored, and any other value class yields null.
    LocalObject mine = null;
    if (value instanceof LocalObject) {
      mine = (LocalObject) value;
    }

    else if (value instanceof LocalObject[]) {
      final LocalObject[] lobjs = (LocalObject[]) value;
      if (lobjs.length == 0) {
        return null;
      }
      mine = lobjs[0];
    }

    else {
      return null;
    }
    
    Integer type = null;
    // Guards against a null first array element; a null type code also falls through to the final
    // null.
    if (mine != null) {
      type = mine.getType();
      if (type != null) {
        switch (type) {
          // Users and email recipients are identified by their string id, while groups, documents
          // and folders use the numeric id narrowed with intValue, a null id passing through as a
          // null Integer.
          case 4097:
            return new Variant(Type.USERNAME.valueOf(mine.getStringId()));
          case 4096: {
            final Long gid = mine.getId();
            final Integer group = (gid != null) ? gid.intValue() : null;
            return new Variant(Type.GROUP.valueOf(group));
          }
          case 12288: {
            final Long did = mine.getId();
            final Integer doc = (did != null) ? did.intValue() : null;
            return new Variant(Type.DOCUMENT.valueOf(doc));
          }
          case 12289: {
            final Long fid = mine.getId();
            final Integer fold = (fid != null) ? fid.intValue() : null;
            return new Variant(Type.FOLDER.valueOf(fold));
          }
          case 4098: {
            return new Variant(Type.EMAIL_ADDRESS.valueOf(mine.getStringId()));
          }
        }
      }
    }

    // Reached for a null element, a null type, or a type code not listed in the switch.
    return null;
  }

  /**
   * Converts a Variant holding a user, group, email address, document or folder
   * back into a LocalObject.
   */
  @Override
  public Object convertReturn(ReturnConversionMap m, Long typeId, Object union) throws InvalidTypeException {
    if (union == null) {
      return null;
    }

    if (union instanceof LocalObject) {
      return union;
    }

    // Set only for the numeric-id kinds (group, document, folder); the string-id kinds return
    // directly from the switch.
    Integer itype = null;
    final Variant variant = (Variant) union;
    final int type = variant.getIntegerType();
    final Object value = variant.getValue();

    switch (type) {
      case 5:
        itype = ObjectTypeMapping.TYPE_GROUP;
        break;
      case 4:
        return (value != null) 
              ? new LocalObject(ObjectTypeMapping.TYPE_USER, String.valueOf(value)) 
              : new LocalObject(ObjectTypeMapping.TYPE_USER, (String) null);
      case 13:
        itype = ObjectTypeMapping.TYPE_DOCUMENT;
        break;
      case 12:
        itype = ObjectTypeMapping.TYPE_FOLDER;
        break;
      case 34:
        return (value != null) 
              ? new LocalObject(ObjectTypeMapping.TYPE_EMAIL_ADDRESS, String.valueOf(value)) 
              : new LocalObject(ObjectTypeMapping.TYPE_EMAIL_ADDRESS, (String) null);
      case -2147483648:
        return null;
      case 57:
        return null;
    }
    if (itype != null) {
      if (value == null) {
        return new LocalObject(itype, (Long) null);
      }
      // A numeric id equal to Integer.MIN_VALUE is treated as absent: a value of -2147483648 gives
      // a LocalObject with a null id, while 42 gives one with id 42L.
      if (value instanceof Number) {
        final long lvalue = ((Number) value).longValue();
        if (lvalue == Integer.MIN_VALUE) {
          return new LocalObject(itype, (Long) null);
        }
        return new LocalObject(itype, Long.valueOf(lvalue));
      }
    }
    // Reached for codes outside the switch, or for a numeric-id kind whose value is not a Number;
    // a null value returns quietly, anything else is logged before returning null.
    if (value == null) {
      return null;
    }
    LOG.error("convertToLocalObject UNKNOWN type " + type + " itype " + itype + ", value class " + value.getClass() + ", returning null");
    return null;
  }


}
