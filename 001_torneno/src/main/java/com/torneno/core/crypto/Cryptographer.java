package com.torneno.core.crypto;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Only the String encrypt/decrypt pairs and encryptOutputStream are required. The byte,
 * input-stream, sign and verify methods throw UnsupportedOperationException unless an
 * implementation overrides them, so callers must know which implementation they hold.
 */
public interface Cryptographer {

    String encrypt(String plaintext) throws Exception;
    String decrypt(String ciphertext) throws Exception;
    default byte[] encrypt (byte[] plaintext) throws Exception {
        // UnsupportedOperationException is a RuntimeException. A catch (Exception) around the call
        // will catch it along with real crypto failures.
        throw new UnsupportedOperationException();
    }
    default byte[] decrypt (byte[] ciphertext) throws Exception {
        throw new UnsupportedOperationException();
    }

    /**
     * Unlike decryptInputStream, this has no default. An implementation can therefore write
     * encrypted streams without being able to read them back.
     */
    OutputStream encryptOutputStream(OutputStream out) throws Exception ;
    default InputStream decryptInputStream(InputStream in) throws Exception {
        throw new UnsupportedOperationException();
    }

    /**
     * (private, internal use only)
     *
     * Encrypts the string using the "internal" cipher/secret.
     *
     * @param plaintext
     * @param websafe whether or not result should be url+filename-safe.
     * @return the result of the encryption.
     * @throws Exception
     */
    String encrypt(String plaintext, boolean websafe) throws Exception;


    /**
     * (private, internal use only)
     *
     * Decrypts the string using the "internal" cipher/secret.
     *
     * @param ciphertext
     * @param websafe whether or not the input is expected to already be url+filename-safe (e.g. it would have been urlencoded)
     * @return the result of the decryption.
     * @throws Exception
     */
    String decrypt(String ciphertext, boolean websafe) throws Exception;

    /**
     * (private, internal use only)
     *
     * Encrypts the byte array using the "internal" cipher/secret
     *
     * @param plaintextBytes
     * @param websafe whether or not result should be url+filename-safe.
     * @return the result of the encryption in byte array format.
     * @throws Exception
     */
    default byte[] encrypt(byte[] plaintextBytes, boolean websafe) throws Exception {
        throw new UnsupportedOperationException();
    }

    /**
     * (private, internal use only)
     *
     * Decrypts the byte array using the "internal" cipher/secret
     *
     * @param ciphertextBytes
     * @param websafe whether or not the input is expected to already be url+filename-safe (e.g. it would have been urlencoded)
     * @return the result of the decryption in byte array format.
     * @throws Exception
     */
    default byte[] decrypt(byte[] ciphertextBytes, boolean websafe) throws Exception {
        throw new UnsupportedOperationException();
    }

    /**
     * (private, internal use only)
     *
     * Signs the string using the "internal" cipher/secret.
     *
     * @param plaintext
     * @return the result of the signing.
     * @throws Exception
     */
    default String sign(String plaintext) throws Exception {
        throw new UnsupportedOperationException();
    }

    /**
     * (private, internal use only)
     *
     * Verifies the signature of the plain text string using the "internal" cipher/secret.
     *
     * @param plainText
     * @param signature
     * @return the result of the verification.
     * @throws Exception
     */
    default boolean verify(String plainText, String signature) throws Exception {
        // Throwing instead of returning false keeps missing support from being read as a failed
        // signature check.
        throw new UnsupportedOperationException();
    }
}
