package com.torneno.core.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * An input stream which decorates another stream and verifies a salt value. Assuming the
 * salt verification passes, all reads are delegated to the underlying stream.
 */
public class SaltVerifyingInputStream extends FilterInputStream {

    private final byte[] salt;
    private boolean verified;

    /**
     * Constructs
     *
     * @param inputStream stream to read from
     * @param saltString  string representing the salt to verify. Must match exactly the number of bytes expected.
     */
    public SaltVerifyingInputStream(InputStream inputStream, String saltString) {
        super(inputStream);
        // The salt is compared as its UTF-8 bytes, so its length counts bytes, not chars. ASCII
        // characters take one byte each and other characters take more. An empty salt verifies at
        // once without reading anything.
        this.salt = saltString.getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public int read() throws IOException {
        if (!verified) {
            verifySalt();
        }
        return super.read();
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (!verified) {
            verifySalt();
        }
        return super.read(b, off, len);
    }

    /**
     * Verifies the salt of the underlying stream is not greater than nor less than this salt. Once verification
     * succeeds, it is not repeated. An exception is thrown to signal verification failure, such as when salt is
     * wrong, something truncated the salt, or a closed stream.
     *
     * @throws IOException if salt does not match exactly
     */
    private void verifySalt() throws IOException {
        int errors = 0;
        int pos;
        // This reads exactly salt.length bytes and keeps going after a mismatch, so the whole salt
        // is consumed either way and a match leaves the stream at the first payload byte.
        for (pos = 0; pos < salt.length; pos++) {
            int nextByteValue = super.read();
            if (nextByteValue == -1) {
                break;
            } else if ((byte) nextByteValue != salt[pos]) {
                errors++;
            }
        }

        // If pos is short of salt.length, the stream ended inside the salt.
        if (errors > 0 || pos < salt.length) {
            throw new IOException("Invalid salt");
        }
        verified = true;
    }

}
