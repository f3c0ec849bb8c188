package com.torneno.core.crypto;

import com.torneno.suiteapi.common.exceptions.DecryptionException;
import com.torneno.suiteapi.common.exceptions.EncryptionException;

/**
 * This is the "internal" encryption service, so only for IS and platform use.
 *
 */
public interface InternalEncryptionStringService {

    /**
     * This is the "internal" use encryption method.
     *
     * Encrypts a plaintext String into a ciphertext String.
     * <p>
     * The plaintext String may contain non-ascii characters.
     *
     * @param plaintext
     * @return the ciphertext
     * @throws EncryptionException
     */
    public String encryptToString(String plaintext) throws EncryptionException;

    /**
     * This is the "internal" use decryption method.
     *
     * Decrypts a ciphertext String into a plaintext String.
     * <p>
     * The plaintext String may contain non-ascii characters.
     *
     * @param ciphertext
     * @return the plaintext
     * @throws DecryptionException
     */
    public String decryptFromString(String ciphertext) throws DecryptionException;

}
