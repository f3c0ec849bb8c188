/*
 * Generates symmetric keys through a KeyGeneratorWrapper and accepts only a key whose encoded
 * bytes, decoded as text in the configured charset, can then be re-encoded as UTF-8.
 * KeyStoreConfig uses it to create each missing keystore entry.
 */
package com.torneno.common.crypto;

import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.io.UnsupportedEncodingException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;

import org.apache.log4j.Logger;
import org.bouncycastle.util.Strings;

class KeyFactory {
    private static int MAX_TIMES_TO_GENERATE = 10;
    public final static String EXPECTED_EXCEPTION = "invalid UTF-16 codepoint";
    private static final Logger LOG = Logger.getLogger(KeyFactory.class);

    private final String charsetName;
    private final KeyGeneratorWrapper keyGeneratorWrapper;

    public KeyFactory(String charsetName, KeyGeneratorWrapper keyGeneratorWrapper) throws NoSuchAlgorithmException {
        this.charsetName = charsetName;
        this.keyGeneratorWrapper = keyGeneratorWrapper;
    }

    public Key buildKey() throws UnsupportedEncodingException {
        Key key = null;
        for (int i = 0; i < MAX_TIMES_TO_GENERATE; i++) {
            key = keyGeneratorWrapper.generateKey();
            // Ensure the key is valid as determined by Charset; it may not survive being converted twice
            try {
                // Decodes the key bytes with charsetName and re-encodes the text as UTF-8. The
                // result is discarded, because only a thrown exception matters here.
                Strings.toUTF8ByteArray(new String(key.getEncoded(), charsetName));
                return key;
            } catch (IllegalStateException e) {
                // Only the invalid-codepoint failure leads to another attempt, and any other
                // IllegalStateException propagates. After ten rejected keys the loop ends with the
                // key-generation error.
                if (EXPECTED_EXCEPTION.equals(e.getMessage())) {
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("Invalid Key: Regenerating");
                    }
                } else {
                    throw e;
                }
            }
        }

        // Not expected to ever be reached
        throw new AppianRuntimeException(ErrorCode.KEYSTORE_UNABLE_TO_GENERATE_KEY);
    }
}
