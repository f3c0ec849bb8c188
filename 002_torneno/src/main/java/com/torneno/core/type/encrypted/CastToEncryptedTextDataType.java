/*
 * Encrypts a String through the encryption service and returns only the payload of the resulting
 * TypedValue, dropping its type id.
 */
package com.torneno.core.type.encrypted;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

/**
 * Encrypts a text value
 **/
public class CastToEncryptedTextDataType extends EncryptedCast {

  public CastToEncryptedTextDataType(EncryptionServiceProvider encryptionServiceProvider) {
    super(encryptionServiceProvider);
  }

  @Override
  public <T> T cast(Type<T> to, Type from, Object value, Session session) throws InvalidTypeException {
    // Null yields an empty string, which is returned as is and not encrypted.
    if (value == null) {
      return (T) "";
    }

    // Any value that is not a String fails this cast.
    TypedValue encrypted = getEncryptionService().encrypt((String) value);
    return (T) encrypted.getValue();
  }

}
