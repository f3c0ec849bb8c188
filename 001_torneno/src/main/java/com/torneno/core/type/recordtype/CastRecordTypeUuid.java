package com.torneno.core.type.recordtype;

import com.torneno.core.Constants;
import com.torneno.core.expr.portable.PropertyDescriptor;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.type.Cast;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

/**
 * Casts a record type UUID to a Record Type value in which only the UUID is filled in.
 */
public class CastRecordTypeUuid extends Cast {
  /**
   * 0x3fff = 16383, the low 14 bits set, and it is stored in the placeholder's security field.
   */
  public static final short DEFAULT_VALID_SECURITY = (short) 0x3fff;

  public static com.torneno.core.data.Record newRecordType(final Type to, final String uuid) {

    // Builds a placeholder Record Type where only the uuid is real.

    PropertyDescriptor[] props = to.getInstanceProperties();

    // These entries must follow the order of the attributes property, which is taken to be
    // props[0].
    Object[] attributes = {
        -1, // Record Type Attributes
        uuid, // uuid
        "", // uuidSearch
        0 // bitmasks
    };
    // The entries follow the order of to.getInstanceProperties(), so adding or reordering an entry
    // shifts every later field.
    Object[] fields = {
        props[0].getType().storageValueOf(attributes), // attributes
        "", // Record Type Name
        "", // DisplayName
        "", // PluralName
        null, // Types
        "", // Summary
        null, // coverImage
        null, // coverImageLarge
        null, // publicUrl
        null, // privateUrl
        null, // actions
        0, // Feature Bitmasks

        "", // Created by
        "", // Modified by
        "", // Modified by uuid
        (int) DEFAULT_VALID_SECURITY, // security
        "", // lastModifiedBy
      };

    return new com.torneno.core.data.Record(to, fields);
  }

  @Override
  public <T> T cast(final Type<T> to, final Type from, final Object value, Session session) {

    Type<com.torneno.core.data.Record> recordTypeType = Type.getType(Constants.RECORD_TYPE_QNAME);

    // Only the RECORDTYPE_UUID to Record Type pair is supported, and every other pair throws
    // InvalidTypeException.
    if (recordTypeType.equals(to) && Type.RECORDTYPE_UUID.equals(from)) {
      return (T) newRecordType(to, (String) value);
    }

    throw new InvalidTypeException("Invalid - cannot cast from RecordType to: " + to.getTypeName());
  }
}
