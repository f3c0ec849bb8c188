/*
 * Hands out one shared cryptographer whose encrypt and decrypt methods return the string or stream
 * they are given. "Encrypted" text is therefore plain text, and decrypting it gives it back
 * unchanged.
 */
package com.torneno.environments.core;

import com.torneno.core.crypto.Cryptographer;
import com.torneno.core.crypto.CryptographerSupplier;
import com.torneno.core.crypto.KeyAlias;

import java.io.InputStream;
import java.io.OutputStream;

public class NonEncryptingCryptographerSupplier implements CryptographerSupplier {
    private final PlainTextCryptographer plainTextCryptographer = new PlainTextCryptographer();

    @Override
    public Cryptographer getCryptographer(final KeyAlias keyAlias) {
        // The key alias is ignored, so every alias, null included, gets the same instance.
        return plainTextCryptographer;
    }

    // returns its input unchanged - performs no encryption or decryption
    private static class PlainTextCryptographer implements Cryptographer {
        @Override
        public String encrypt(final String plaintext) throws Exception {
            return plaintext;
        }

        @Override
        public String decrypt(final String ciphertext) throws Exception {
            return ciphertext;
        }

        @Override
        public InputStream decryptInputStream(final InputStream inputStream) throws Exception {
            // The same stream object comes back, so closing the result closes the caller's stream.
            return inputStream;
        }

        @Override
        public OutputStream encryptOutputStream(final OutputStream outputStream) throws Exception {
            return outputStream;
        }

        /**
         * The urlSafe flag is ignored as well.
         */
        @Override
        public String encrypt(String plaintext, boolean urlSafe) throws Exception {
            return plaintext;
        }

        @Override
        public String decrypt(String ciphertext, boolean urlSafe) throws Exception {
            return ciphertext;
        }
    }
}
