package com.torneno.core.expr.portable.encryption;

import java.util.Map;

/**
 * An interface for encrypting and decrypting url parameters.
 */
public interface UrlContextEncryptor {
    /**
     * The ciphertext and the hmac are passed to decrypt as separate byte arrays.
     */
    byte[] encrypt(String uuid, byte[] version, Map<String, String> params);
    Map<String, String> decrypt(String basePart, byte[] encParams, byte[] hmac);
}
