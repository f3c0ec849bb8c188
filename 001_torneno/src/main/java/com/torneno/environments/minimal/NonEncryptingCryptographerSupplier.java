/*
 * Supplies one shared cryptographer for every key alias, and that cryptographer leaves data as it
 * is: encrypt and decrypt return their input string, and the stream method returns the given
 * stream itself.
 */
package com.torneno.environments.minimal;

import com.torneno.core.crypto.Cryptographer;
import com.torneno.core.crypto.CryptographerSupplier;
import com.torneno.core.crypto.KeyAlias;

import java.io.OutputStream;

public class NonEncryptingCryptographerSupplier implements CryptographerSupplier {


    private final PlaintextCryptographer plaintextCryptographer = new PlaintextCryptographer();

    @Override
    public Cryptographer getCryptographer(KeyAlias keyAlias) {
        return plaintextCryptographer;
    }

    /**
     * The urlSafe flag is ignored, so decrypting an encrypted string gives back the original text
     * for either flag value, and no method here actually throws.
     */
    private static class PlaintextCryptographer implements Cryptographer {

        @Override
        public String encrypt(String plaintext) throws Exception {
            return plaintext;
        }

        @Override
        public String decrypt(String ciphertext) throws Exception {
            return ciphertext;
        }

        @Override
        public OutputStream encryptOutputStream(OutputStream outputStream) throws Exception {
            return outputStream;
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
}
