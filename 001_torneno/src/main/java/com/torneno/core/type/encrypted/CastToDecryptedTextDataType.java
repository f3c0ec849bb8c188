/*
 * Decrypts encrypted text into a plain string through the encryption service inherited from
 * EncryptedCast.
 */
package com.torneno.core.type.encrypted;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.suiteapi.common.exceptions.DecryptionException;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

public class CastToDecryptedTextDataType extends EncryptedCast {

  @SuppressWarnings({ "unchecked", "rawtypes" })
  @Override
  public <T> T cast(final Type<T> to, final Type from, final Object value, final Session session) throws InvalidTypeException {
    // A null value decrypts to an empty string, not null.
    if (value == null) {
      return (T) "";
    }
    // Only values whose source type is ENCRYPTED_TEXT are decrypted. Any other type fails with a
    // DecryptionException that wraps an IllegalArgumentException, before the service is reached.
    if (!Type.ENCRYPTED_TEXT.equals(from)) {
      throw new DecryptionException(new IllegalArgumentException("attempted to decrypt something that was not an encrypted text type"));
    }
    return (T) getEncryptionService().decryptFromString((String) value);
  }
}
