package com.torneno.common.crypto;

import com.torneno.plugins.charset.CharsetRegistry;

import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Builds cryptographers from a binary key. The key is turned into a passphrase with the primary
 * charset, which all encryption uses. Decryption that fails with it is retried with the passphrase
 * decoded in the fallback charset and in each charset of the registry (values encrypted where the
 * key was read in another charset), then with the key's UTF-8 form cut short of its undecodable
 * bytes.
 */
class RetryPGPCryptographerFactory implements CryptographerFactory<byte[]> {
    private final CryptographerFactory<char[]> pgpCryptographerFactory;
    private final Charset primaryCharset;
    private final Charset fallbackCharset;
    private final CharsetRegistry charsetRegistry;

    RetryPGPCryptographerFactory(CryptographerFactory<char[]> pgpCryptographerFactory, Charset primaryCharset, Charset fallbackCharset,
        CharsetRegistry charsetRegistry) {
        this.pgpCryptographerFactory = pgpCryptographerFactory;
        this.primaryCharset = primaryCharset;
        this.fallbackCharset = fallbackCharset;
        this.charsetRegistry = charsetRegistry;
    }

    @Override
    public Cryptographer buildConsistentCryptographer(byte[] passphrase) {
        return build(passphrase, true);
    }

    @Override
    public Cryptographer buildCryptographer(byte[] passphrase) {
        return build(passphrase, false);
    }

    private Cryptographer build(byte[] passphrase, boolean consistent) {
        char[] primaryPassphrase = new String(passphrase, primaryCharset).toCharArray();
        Cryptographer primary = consistent ? pgpCryptographerFactory.buildConsistentCryptographer(primaryPassphrase)
            : pgpCryptographerFactory.buildCryptographer(primaryPassphrase);

        List<Charset> fallbackCharsets = new ArrayList<Charset>();
        fallbackCharsets.add(fallbackCharset);
        if (charsetRegistry != null) {
            for (Charset charset : charsetRegistry.getCharsets()) {
                if (!fallbackCharsets.contains(charset)) {
                    fallbackCharsets.add(charset);
                }
            }
        }
        CharsetsFallbackCryptographer charsetsFallback = new CharsetsFallbackCryptographer(passphrase, fallbackCharsets,
            pgpCryptographerFactory, consistent);
        if (charsetRegistry != null) {
            charsetRegistry.addListener(charsetsFallback);
        }
        return new RetryCryptographer(primary, Arrays.<Cryptographer>asList(charsetsFallback, new ByteEatingCryptographer(passphrase)));
    }

    /**
     * Encrypts with the primary cryptographer; decrypts with the first of the primary and the
     * fallbacks that succeeds, throwing the primary's exception when none does.
     */
    private static class RetryCryptographer implements Cryptographer {
        private final Cryptographer primary;
        private final List<Cryptographer> fallbacks;

        RetryCryptographer(Cryptographer primary, List<Cryptographer> fallbacks) {
            this.primary = primary;
            this.fallbacks = fallbacks;
        }

        @Override
        public String encrypt(String plaintext) throws Exception {
            return primary.encrypt(plaintext);
        }

        @Override
        public String decrypt(String ciphertext) throws Exception {
            return decrypt(ciphertext, true);
        }

        @Override
        public OutputStream encryptOutputStream(OutputStream outputStream) throws Exception {
            return primary.encryptOutputStream(outputStream);
        }

        @Override
        public String encrypt(String plaintext, boolean urlSafe) throws Exception {
            return primary.encrypt(plaintext, urlSafe);
        }

        @Override
        public String decrypt(String ciphertext, boolean urlSafe) throws Exception {
            try {
                return primary.decrypt(ciphertext, urlSafe);
            } catch (Exception primaryException) {
                for (Cryptographer fallback : fallbacks) {
                    try {
                        String plaintext = fallback.decrypt(ciphertext, urlSafe);
                        if (plaintext != null) {
                            return plaintext;
                        }
                    } catch (Exception fallbackException) {
                        // the next fallback is tried
                    }
                }
                throw primaryException;
            }
        }
    }
}
