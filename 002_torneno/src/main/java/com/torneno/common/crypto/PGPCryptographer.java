/*
 * Encrypts text and streams with a passphrase through the OpenPGP packet format and carries
 * ciphertext as Base64 text. The injected encryptor factory supplies a generator for each
 * encryption, and the decryptor factory opens the first PBE-encrypted packet when decrypting. A
 * value must be decrypted with the same urlSafe flag, passphrase and vector it was encrypted with.
 */
package com.torneno.common.crypto;

import com.google.common.base.Charsets;
import com.google.common.base.Strings;
import com.google.common.io.ByteStreams;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.codec.binary.Base64OutputStream;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.openpgp.PGPEncryptedDataGenerator;
import org.bouncycastle.openpgp.PGPEncryptedDataList;
import org.bouncycastle.openpgp.PGPObjectFactory;
import org.bouncycastle.openpgp.PGPPBEEncryptedData;
import org.bouncycastle.openpgp.operator.PBEDataDecryptorFactory;
import org.bouncycastle.openpgp.operator.bc.BcKeyFingerprintCalculator;

/**
 * This Cryptographer encrypts/decrypts data with a symmetric keys using the PGP protocol.
 */
class PGPCryptographer implements Cryptographer {
    /**
     * Both codecs are shared by all instances and chosen per call by getCodec: urlSafe true
     * selects urlSafeCodec.
     */
    private static final Base64Codec urlSafeCodec = new Base64UrlSafe();
    private static final Base64Codec standardCodec = new Base64Standard();
    /**
     * Buffer size for the streaming generator: ciphertext is written in packets of this buffer's
     * size, because the total length is not known in advance.
     */
    public static final int ENCRYPTED_OUTPUT_BYTE_BUFFER_LENGTH = 1000;

    protected final PGPDataEncryptorFactory encryptorFactory;
    protected final PBEDataDecryptorFactory decryptorFactory;

    public PGPCryptographer(PGPDataEncryptorFactory encryptorFactory, PBEDataDecryptorFactory decryptorFactory) {
        this.encryptorFactory = encryptorFactory;
        this.decryptorFactory = decryptorFactory;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String encrypt(String plaintext) throws Exception {
        // The one-argument forms default to URL-safe Base64, so their output must be decrypted
        // with urlSafe true.
        return encrypt(plaintext, true);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String decrypt(String ciphertext) throws Exception {
        return decrypt(ciphertext, true);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public OutputStream encryptOutputStream(OutputStream originalOutputStream) throws Exception {
        PGPEncryptedDataGenerator dataGenerator = encryptorFactory.getGenerator();
        // Encodes with no line breaks, since a line length of -1 with an empty separator disables
        // chunking.
        Base64OutputStream encodingOutputStream = new Base64OutputStream(originalOutputStream, true, -1, new byte[0]);
        OutputStream encrypted = dataGenerator.open(encodingOutputStream, new byte[ENCRYPTED_OUTPUT_BYTE_BUFFER_LENGTH]);
        return new EncryptedOutputStream(encrypted, encodingOutputStream);
    }

    private static class EncryptedOutputStream extends OutputStream {
        private final OutputStream encryptingOutputStream;
        private final Base64OutputStream encodingOutputStream;

        public EncryptedOutputStream(OutputStream encryptingOutputStream, Base64OutputStream encodingOutputStream) {
            this.encryptingOutputStream = encryptingOutputStream;
            this.encodingOutputStream = encodingOutputStream;
        }

        @Override
        public void write(int b) throws IOException {
            encryptingOutputStream.write(b);
        }

        @Override
        public void write(byte[] b) throws IOException {
            encryptingOutputStream.write(b);
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            encryptingOutputStream.write(b, off, len);
        }

        @Override
        public void flush() throws IOException {
            encryptingOutputStream.flush();
        }

        @Override
        public void close() throws IOException {
            // The encryption layer is closed first so that its final packets and integrity data
            // reach the Base64 layer. The Base64 layer is closed after it, in the finally block,
            // so it writes its final padding even if the first close fails.
            try {
                encryptingOutputStream.close();
            } finally {
                encodingOutputStream.close();
            }
        }
    }

    /**
     * Takes a plain text string and encrypts it, then encodes the resulting binary data into a Base64-encoded String.
     * With a consistent encryptor factory and a static initialization vector, this always returns the same result.
     */
    @Override
    public String encrypt(String plaintext, boolean urlSafe) throws Exception {
        // An empty string is not encrypted and comes back as null, the same result as for null
        // input.
        if (Strings.isNullOrEmpty(plaintext)) {
            return null;
        }
        PGPEncryptedDataGenerator dataGenerator = encryptorFactory.getGenerator();
        byte[] plaintextBytes = plaintext.getBytes(Charsets.UTF_8);

        // encrypt to an output stream that we can later send to a Base64 encoder
        try (ByteArrayOutputStream resultOutputStream = new ByteArrayOutputStream()) {

            // Uses the known plaintext length, counted in UTF-8 bytes, so the packet header can
            // state the size. Closing this stream before toByteArray is needed to complete the
            // packet.
            try (OutputStream encryptedOutputStream = dataGenerator.open(resultOutputStream, plaintextBytes.length)) {
                encryptedOutputStream.write(plaintextBytes);
            }
            // Example: encrypt("a", true) writes the PGP packets to the buffer and returns their
            // URL-safe Base64 text.
            return getCodec(urlSafe).encode(resultOutputStream.toByteArray());

        }

    }

    /**
     * Decodes a Base64-encoded String, then decrypts it with the secret password. If the StaticInitializationVector is used when creating the encrypted
     * String, it must be also be used when decrypting.
     *
     */
    @Override
    public String decrypt(String ciphertext, boolean urlSafe) throws Exception {

        if (Strings.isNullOrEmpty(ciphertext)) {
            return null;
        }

        // decode ciphertext using the appropriate codec
        byte[] cipherBytes = getCodec(urlSafe).decode(ciphertext);

        // define a factory from high-level encryption/decryption
        PGPObjectFactory pgpFactory = new PGPObjectFactory(cipherBytes, new BcKeyFingerprintCalculator());

        // Expects the first decoded object to be an encrypted data list and takes its first entry
        // as passphrase-based data. Any other structure fails here with a ClassCastException.
        PGPEncryptedDataList encryptedDataList = (PGPEncryptedDataList) pgpFactory.nextObject();
        PGPPBEEncryptedData pbeEncryptedData = (PGPPBEEncryptedData) encryptedDataList.get(0);

        byte[] decryptedBytes;
        // The whole plaintext is read before the check below, because the integrity check can only
        // be made after the data stream has been consumed.
        try (InputStream clear = pbeEncryptedData.getDataStream(decryptorFactory)) {
            decryptedBytes = ByteStreams.toByteArray(clear);
        }

        // Rejects data without integrity protection as well as data whose check fails, so tampered
        // or unprotected ciphertext gives InvalidCipherTextException instead of text.
        if (!(pbeEncryptedData.isIntegrityProtected() && pbeEncryptedData.verify())) {
            throw new InvalidCipherTextException();
        }

        // Decodes as UTF-8 to match the encoding used in encrypt.
        return new String(decryptedBytes, Charsets.UTF_8);

    }

    private Base64Codec getCodec(boolean urlSafe) {
        return urlSafe ? urlSafeCodec : standardCodec;
    }
}
