/*
 * Returns the input text unchanged from each string encrypt and decrypt method, whatever the
 * urlSafe flag, and KeyStoreConfig assigns it to aliases of type NONE.
 */
package com.torneno.common.crypto;

import java.io.OutputStream;

/**
 * This is a Null-Object Cryptographer that just returns the original input text.
 *
 */
class NoopCryptographer implements Cryptographer {

    @Override
    public String encrypt(String plaintext) throws Exception{
        // Null stays null and an empty string stays empty, unlike PGPCryptographer, which returns
        // null for both.
        return plaintext;
    }

    @Override
    public String decrypt(String ciphertext) throws Exception{
        return ciphertext;
    }

    @Override
    public OutputStream encryptOutputStream(OutputStream outputStream) {
        // Stream encryption is not offered, so callers get UnsupportedOperationException.
        throw new UnsupportedOperationException();
    }

    @Override
    public String encrypt(String plaintext, boolean urlSafe) throws Exception {
        return plaintext;
    }

    @Override
    public String decrypt(String ciphertext, boolean urlSafe) throws Exception {
        return ciphertext;
    }
   
}
