/*
 * Decrypts a stored value into its plain form by wrapping it with the source type id and handing
 * it to the encryption service.
 */
package com.torneno.core.type.encrypted;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

/**
 * Decrypts any encrypted value
 **/
public class CastToDecryptedTextDataType extends EncryptedCast {

  public CastToDecryptedTextDataType(EncryptionServiceProvider encryptionServiceProvider) {
    super(encryptionServiceProvider);
  }

  @Override
  public <T> T cast(Type<T> to, Type from, Object value, Session session) throws InvalidTypeException {
    // Null yields an empty string rather than null.
    if (value == null) {
      return (T) "";
    }

    // from must be non-null here, since its type id goes into the TypedValue.
    return (T) getEncryptionService().decrypt(new TypedValue(from.getTypeId(), value));
  }

}
