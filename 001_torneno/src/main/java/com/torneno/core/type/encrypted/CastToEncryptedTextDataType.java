/*
 * Encrypts plain strings through the inherited encryption service. The static helpers wrap a
 * string or a string array as decrypted-text values, then cast them to encrypted-text storage with
 * the default session. They go through the type system's cast machinery instead of calling the
 * service directly.
 */
package com.torneno.core.type.encrypted;

import com.torneno.core.data.DefaultSession;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

public class CastToEncryptedTextDataType extends EncryptedCast {
  @SuppressWarnings({ "unchecked", "rawtypes" })
  @Override public <T> T cast(final Type<T> to, final Type from, final Object value, final Session session) throws InvalidTypeException {
    // A null value encrypts to an empty string, not null.
    if (value == null) {
      return (T) "";
    }
    return (T) getEncryptionService().encryptToString((String) value);
  }

  public static String castToEncryptedText(final String decryptedText) {
    final Value<String> decryptedTextValue = Type.DECRYPTED_TEXT.valueOf(decryptedText);
    return Type.ENCRYPTED_TEXT.castStorage(decryptedTextValue, DefaultSession.getDefaultSession());
  }

  /**
   * Does the same as castToEncryptedText for a whole array, using the list-of-text types.
   */
  public static String[] castToEncryptedTextArray(final String[] decryptedTextArray) {
    final Value<String[]> decryptedTextListValue = Type.LIST_OF_DECRYPTED_TEXT.valueOf(decryptedTextArray);
    return Type.LIST_OF_ENCRYPTED_TEXT.castStorage(decryptedTextListValue, DefaultSession.getDefaultSession());
  }
}
