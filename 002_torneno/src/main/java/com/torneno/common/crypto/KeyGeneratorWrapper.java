package com.torneno.common.crypto;

import java.security.Key;
import java.security.NoSuchAlgorithmException;

import javax.crypto.KeyGenerator;

/**
 * Generates secret keys of one algorithm and size.
 */
class KeyGeneratorWrapper {
    private final KeyGenerator keyGenerator;

    private KeyGeneratorWrapper(KeyGenerator keyGenerator) {
        this.keyGenerator = keyGenerator;
    }

    /**
     * @param keyAlgorithm a key algorithm known to the JCE, such as AES
     * @param keySize the key size in bits
     */
    public static KeyGeneratorWrapper build(String keyAlgorithm, int keySize) throws NoSuchAlgorithmException {
        KeyGenerator keyGenerator = KeyGenerator.getInstance(keyAlgorithm);
        keyGenerator.init(keySize);
        return new KeyGeneratorWrapper(keyGenerator);
    }

    public Key generateKey() {
        return keyGenerator.generateKey();
    }
}
