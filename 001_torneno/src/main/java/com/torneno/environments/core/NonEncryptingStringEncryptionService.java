/*
 * Refuses string encryption altogether: both methods ignore their input and always throw an
 * exception carrying ErrorCode.ENCRYPTED_TEXT_NOT_SUPPORTED, so callers see that error for any
 * text, null included.
 */
package com.torneno.environments.core;

import com.torneno.core.crypto.EncryptionStringService;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.DecryptionException;
import com.torneno.suiteapi.common.exceptions.EncryptionException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

public class NonEncryptingStringEncryptionService implements EncryptionStringService {

    @Override
    public String encryptToString(String plaintext) throws EncryptionException {
        throw new AppianRuntimeException(ErrorCode.ENCRYPTED_TEXT_NOT_SUPPORTED);

    }

    @Override
    public String decryptFromString(String myCypherText) throws DecryptionException {
        // Decryption fails the same way, so no value is ever returned.
        throw new AppianRuntimeException(ErrorCode.ENCRYPTED_TEXT_NOT_SUPPORTED);
    }


}
