package com.torneno.common.crypto;

import java.security.SecureRandom;

import org.bouncycastle.bcpg.SymmetricKeyAlgorithmTags;
import org.bouncycastle.openpgp.PGPEncryptedDataGenerator;
import org.bouncycastle.openpgp.operator.bc.BcPBEKeyEncryptionMethodGenerator;
import org.bouncycastle.openpgp.operator.bc.BcPGPDataEncryptorBuilder;

/**
 * Builds the password-based PGP generators that {@link PGPCryptographer} encrypts with: AES-128
 * with an integrity packet, so that decryption can verify the data. The salt of the key derivation
 * and the random prefix of the data come from {@link #getRandom()}.
 */
abstract class PGPDataEncryptorFactory {
    private final char[] passphrase;

    PGPDataEncryptorFactory(char[] passphrase) {
        this.passphrase = passphrase;
    }

    /**
     * A new source for each generator, so a consistent factory starts each encryption from the
     * same state.
     */
    protected abstract SecureRandom getRandom();

    public PGPEncryptedDataGenerator getGenerator() {
        SecureRandom random = getRandom();
        BcPGPDataEncryptorBuilder encryptorBuilder = new BcPGPDataEncryptorBuilder(SymmetricKeyAlgorithmTags.AES_128)
            .setWithIntegrityPacket(true)
            .setSecureRandom(random);
        PGPEncryptedDataGenerator generator = new PGPEncryptedDataGenerator(encryptorBuilder);
        generator.addMethod(new BcPBEKeyEncryptionMethodGenerator(passphrase).setSecureRandom(random));
        return generator;
    }

    /**
     * Draws every random byte from the static initialization vector, so the same plaintext and
     * passphrase always give the same ciphertext.
     */
    static class ConsistentEncryptorFactory extends PGPDataEncryptorFactory {
        private final byte[] initVector;

        ConsistentEncryptorFactory(char[] passphrase, byte[] initVector) {
            super(passphrase);
            this.initVector = initVector == null ? new byte[0] : initVector.clone();
        }

        @Override
        protected SecureRandom getRandom() {
            return new StaticRandom(initVector);
        }
    }

    /**
     * Uses fresh randomness, so each encryption of the same plaintext differs.
     */
    static class InconsistentEncryptorFactory extends PGPDataEncryptorFactory {
        InconsistentEncryptorFactory(char[] passphrase) {
            super(passphrase);
        }

        @Override
        protected SecureRandom getRandom() {
            return new SecureRandom();
        }
    }

    /**
     * Repeats the vector's bytes in order; an empty vector gives zeros.
     */
    private static class StaticRandom extends SecureRandom {
        private static final long serialVersionUID = 1L;
        private final byte[] vector;
        private int position;

        StaticRandom(byte[] vector) {
            this.vector = vector;
        }

        @Override
        public synchronized void nextBytes(byte[] bytes) {
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = vector.length == 0 ? 0 : vector[position++ % vector.length];
            }
        }

        @Override
        public void setSeed(long seed) {
            // the sequence depends on the vector only
        }
    }
}
