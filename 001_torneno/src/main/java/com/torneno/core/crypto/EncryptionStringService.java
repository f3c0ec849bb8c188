package com.torneno.core.crypto;

import com.torneno.suiteapi.common.exceptions.DecryptionException;
import com.torneno.suiteapi.common.exceptions.EncryptionException;

/**
 * The interface for providers of encryption services for string values.
 */
public interface EncryptionStringService {

    /**
     * Encrypts a plaintext String into a ciphertext String.
     * <p>
     * Implementers of this method should be aware that the output String, if not url-encoded, may contain non-ascii characters.
     *
     * @param plaintext
     * @return the ciphertext
     * @throws EncryptionException
     */
    public String encryptToString(String plaintext) throws EncryptionException;

    /**
     * Decrypts a ciphertext String into a plaintext String.
     * <p>
     * The String to decrypt is expected to be produced by the encryptToString() method.
     *
     * @param ciphertext
     * @return the plaintext
     * @throws DecryptionException
     */
    public String decryptFromString(String ciphertext) throws DecryptionException;

}
