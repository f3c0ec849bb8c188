/*
 * Builds PGPCryptographer instances from a passphrase and pairs each encryptor factory with a
 * passphrase-based decryptor factory. The initialization vector given at construction is used only
 * by consistent cryptographers. KeyStoreConfig wraps this factory and passes it the vector from
 * EncryptionConfiguration.
 */
package com.torneno.common.crypto;

import org.apache.log4j.Logger;
import org.bouncycastle.openpgp.operator.PBEDataDecryptorFactory;
import org.bouncycastle.openpgp.operator.bc.BcPBEDataDecryptorFactory;
import org.bouncycastle.openpgp.operator.bc.BcPGPDigestCalculatorProvider;

/**
 * This factory creates instances of Cryptographers with the characteristics expected and stores
 * any caches or keys necessary for generating these.
 */
public class PGPCryptographerFactory implements CryptographerFactory<char[]> {
    private final byte[] initVector;

    private static final Logger LOG = Logger.getLogger(PGPCryptographerFactory.class);

    public PGPCryptographerFactory() {
        this(null);
    }

    public PGPCryptographerFactory(byte[] initVector) {
        this.initVector = initVector;
    }

    @Override
    public Cryptographer buildConsistentCryptographer(char[] passphrase) {
        // Passes the stored vector to the consistent encryptor. With the no-argument constructor
        // that vector is null.
        return new PGPCryptographer(new PGPDataEncryptorFactory.ConsistentEncryptorFactory(passphrase, initVector), getFactory(passphrase));
    }

    @Override
    public Cryptographer buildCryptographer(char[] passphrase) {
        // The inconsistent encryptor takes no vector, so this path ignores initVector. Decryption
        // is built the same way in both cases.
        return new PGPCryptographer(new PGPDataEncryptorFactory.InconsistentEncryptorFactory(passphrase), getFactory(passphrase));
    }

    private PBEDataDecryptorFactory getFactory(char[] passphrase) {
        // A new decryptor factory is created on each call, and nothing is cached between
        // cryptographers.
        return new BcPBEDataDecryptorFactory(passphrase, new BcPGPDigestCalculatorProvider());
    }
}
