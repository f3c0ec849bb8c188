package com.torneno.common.crypto;

import com.torneno.common.config.FatalConfigurationException;
import com.torneno.plugins.charset.CharsetRegistry;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.common.exceptions.LocaleFormatter;
import com.google.common.annotations.VisibleForTesting;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.Charset;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.log4j.Logger;

/**
 * This class is responsible for creating keystore files, managing the keys needed to encrypt/decrypt data, and
 * building cryptographers for use throughout the VM.
 *
 */
public class KeyStoreConfig {
    private final static Logger LOG = Logger.getLogger(KeyStoreConfig.class);

    private CryptographerFactory<byte[]> factory;
    private final EncryptionConfiguration config;
    private final CharsetRegistry charsetRegistry;

    public KeyStoreConfig(EncryptionConfiguration encryptionConfiguration, CharsetRegistry charsetRegistry) {
        this.config = encryptionConfiguration;
        this.charsetRegistry = charsetRegistry;
    }

    /**
     * Generates keys if they are missing or first run. This method locks the keystore while
     * building the cryptographers which will be used throughout runtime.
     *
     */
    public void finish() throws FatalConfigurationException {
        factory = buildCryptographerFactory(getStaticInitializationVector());

        File keystoreLockFile;
        try {
            keystoreLockFile = getKeystoreLockFile();
        } catch (IOException e) {
            throw new FatalConfigurationException(e, ErrorCode.KEYSTORE_UNABLE_TO_BUILD_LOCK_FILE);
        }

        try (FileOutputStream lockStream = new FileOutputStream(keystoreLockFile);) {
            FileChannel lockChannel = lockStream.getChannel();
            if (LOG.isDebugEnabled()) {
                LOG.debug("Obtaining KeyStore file lock: " + keystoreLockFile);
            }
            try (FileLock keystoreLock = lockChannel.lock();) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("KeyStore lock file obtained");
                }
                ensureValidState();
                initializeKeyStore();
            }
            if (LOG.isDebugEnabled()) {
                LOG.debug("KeyStore lock file released");
            }
        } catch (IOException e) {
            throw new FatalConfigurationException(e, ErrorCode.KEYSTORE_UNABLE_TO_INITIALIZE);
        }
    }

    public CryptographerFactory<byte[]> buildCryptographerFactory() {
        return buildCryptographerFactory(null);
    }

    /**
     * Generates a Factory which can create Cryptographers (encrypt/decrypt)
     *
     * @return A CryptographerFactory which can create Cryptographers
     */
    public CryptographerFactory<byte[]> buildCryptographerFactory(byte[] initializationVector) {
        CryptographerFactory<char[]> pgpCryptoFactory = new PGPCryptographerFactory(initializationVector);

        Charset primaryCharset = Charset.forName(config.getKeyCharsetName());
        Charset fallbackCharset = getFallbackCharset();
        factory = new RetryPGPCryptographerFactory(pgpCryptoFactory, primaryCharset, fallbackCharset, charsetRegistry);

        return factory;
    }

    private Charset getFallbackCharset() {
        String fallbackCharsetName = config.getFallbackCharsetName();
        Charset fallbackCharset;
        if (fallbackCharsetName == null) {
            fallbackCharset = Charset.defaultCharset();
            fallbackCharsetName = fallbackCharset.name();

            // This name will be stored to ensure
            // data consistency despite system default charset changes.
            config.setFallbackCharsetName(fallbackCharsetName);
        } else {
            fallbackCharset = Charset.forName(fallbackCharsetName);
        }
        return fallbackCharset;
    }

    /**
     * Verifies the combination of password availability and keystore file existence is a correct state.
     *
     */
    private void ensureValidState() throws FatalConfigurationException {
        char[] password = config.getKeystorePassword();
        String keyStoreFilePath = config.getKeystoreFile();
        File keyStoreFile = new File(keyStoreFilePath);

        boolean passwordExists = password != null;
        boolean keystoreExists = keyStoreFile.exists();
        if (passwordExists && !keystoreExists) {
            LOG.fatal(ErrorCode.KEYSTORE_INVALID_MISSING_FILE.getMessageWithCode(new LocaleFormatter(Locale.US)));
            throw new FatalConfigurationException(ErrorCode.KEYSTORE_INVALID_MISSING_FILE);
        }
        if (!passwordExists && keystoreExists) {
            LOG.fatal(ErrorCode.KEYSTORE_INVALID_MISSING_PASSWORD.getMessageWithCode(new LocaleFormatter(Locale.US)));
            throw new FatalConfigurationException(ErrorCode.KEYSTORE_INVALID_MISSING_PASSWORD);
        }
        if (LOG.isDebugEnabled()) {
            LOG.debug("Valid Keystore state, keystoreExists: " + keystoreExists + ", passwordExists: " + passwordExists);
        }
    }

    private File getKeystoreLockFile() throws IOException {
        String ksLockFilepath = config.getKeystoreFile() + ".lock";
        File ksLockFile = new File(ksLockFilepath);
        if (ksLockFile.getParentFile() != null) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Creating KeyStore lock file directory structure");
            }
            ksLockFile.getParentFile().mkdirs();
        }
        ksLockFile.createNewFile();
        // Write the current time into the lock file; failures are ignored
        try (FileOutputStream fos = new FileOutputStream(ksLockFile);) {
            String time = String.valueOf(System.currentTimeMillis());
            LOG.debug("Wrote: " + time.getBytes());
            fos.write(time.getBytes());
        } catch (IOException err) {

        }
        return ksLockFile;
    }

    /**
     * Builds initial state for creating cryptographers.
     *
     */
    private void initializeKeyStore() throws FatalConfigurationException {
        try {
            KeyStore keyStore = getKeyStore();

            buildCryptographers(keyStore);

            writeKeyStore(keyStore);

            if (LOG.isDebugEnabled()) {
                LOG.debug("KeyStore has been initialized");
            }
        } catch (Exception e) {
            throw new FatalConfigurationException(e, ErrorCode.KEYSTORE_UNABLE_TO_INITIALIZE);
        }
    }

    /**
     * Builds keys for each KeyAlias if needed and initializes their cryptographers.
     */
    private void buildCryptographers(KeyStore keyStore) throws Exception {
        for (Cryptographer.KeyAlias alias : Cryptographer.KeyAlias.values()) {
            Key key = createKeyIfMissing(keyStore, alias);

            Cryptographer cryptographer = null;

            switch (alias.type) {
            case OPENPGP:
                cryptographer = factory.buildCryptographer(key.getEncoded());
                break;
            case OPENPGP_CONSISTENT:
                cryptographer = factory.buildConsistentCryptographer(key.getEncoded());
                break;
            case NONE:
                cryptographer = NO_CRYPTOGRAPHER;
                break;
            default:
                break;
            }

            if (cryptographer == null) {
                throw new FatalConfigurationException(ErrorCode.KEYSTORE_INVALID_CRYPTOGRAPHER_TYPE, alias.type, alias);
            }

            if (alias.compressBeforeEncryption) {
                cryptographer = new CompressionDecorator(cryptographer);
            }

            setCryptographer(alias, cryptographer);
        }
    }

    /**
     * Uses a preferred static byte array, or generates a new, random byte array of 8 bytes to be used for initializing consistent Cryptographers.
     *
     */
    private byte[] getStaticInitializationVector() {
        byte[] iv = config.getStaticInitializationVector();
        if (iv == null) {
            SecureRandom random = new SecureRandom();
            iv = new byte[8];
            random.nextBytes(iv);
            config.setStaticInitializationVector(iv);
        }

        return iv;
    }

    /**
     * Retrieves a {@code Key} from the {@code KeyStore} if it already exists, otherwise generates a new one and saves it in the keystore.
     *
     */
    private Key createKeyIfMissing(KeyStore keyStore, Cryptographer.KeyAlias alias) throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException,
            UnsupportedEncodingException {
        char[] passwordChars = getConfiguredPassword();
        Key key;
        if (!keyStore.containsAlias(alias.toString())) {
            String keyAlgorithm = config.getKeyAlgorithm();
            Long keySize = config.getKeySize();
            KeyGeneratorWrapper wrapper = KeyGeneratorWrapper.build(keyAlgorithm, keySize.intValue());
            KeyFactory factory = new KeyFactory(config.getKeyCharsetName(), wrapper);
            key = factory.buildKey();
            keyStore.setKeyEntry(alias.toString(), key, passwordChars, null);
        }
        else {
            key = keyStore.getKey(alias.toString(), passwordChars);
        }

        return key;
    }

    /**
     * Loads the keystore from its file, or creates an empty one if the file does not exist.
     *
     */
    private KeyStore getKeyStore() throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
        String keyStoreFilePath = config.getKeystoreFile();
        char[] password = getConfiguredPassword();
        File keyStoreFile = new File(keyStoreFilePath);

        String storeType = config.getKeystoreType();

        KeyStore keyStore = KeyStore.getInstance(storeType);

        if (!keyStoreFile.exists()) {
            keyStoreFile.getParentFile().mkdirs();
            keyStore.load(null, null);
        }
        else {
            try (FileInputStream fileInputStream = new FileInputStream(keyStoreFile);) {
                keyStore.load(fileInputStream, password);
            }
        }

        return keyStore;
    }

    /**
     * Writes the keystore file to disk.
     *
     */
    private void writeKeyStore(KeyStore keyStore) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
        String keyStoreFilePath = config.getKeystoreFile();
        char[] password = getConfiguredPassword();
        File keyStoreFile = new File(keyStoreFilePath);
        keyStoreFile.getParentFile().mkdirs();

        try (FileOutputStream fileOutputStream = new FileOutputStream(keyStoreFile);) {
            keyStore.store(fileOutputStream, password);
        }
    }

    /**
     * Retrieves the configured password, and generates it if it does not exist.
     *
     */
    private char[] getConfiguredPassword() {
        char[] password = config.getKeystorePassword();
        return (password == null || password.length <= 0) ? createAndPersistKeyStorePassword() : password;
    }

    /**
     * Generates a random sequence and persists it in the configuration to be used as the keystore password.
     *
     */
    private char[] createAndPersistKeyStorePassword() {
        SecureRandom random = new SecureRandom();
        byte[] bytes = new byte[64];
        random.nextBytes(bytes);

        Base64 encoder = new Base64();
        String generatedPassword = encoder.encodeToString(bytes);
        // strip out any whitespace for use
        generatedPassword = generatedPassword.replaceAll("\\s", "");

        config.setKeystorePassword(generatedPassword);
        return config.getKeystorePassword();
    }

    private Map<Cryptographer.KeyAlias, Cryptographer> cachedCryptographerMap = new HashMap<Cryptographer.KeyAlias, Cryptographer>();

    /**
     * Retrieves the cryptographer for the given KeyAlias.
     *
     */
    public Cryptographer getCryptographer(Cryptographer.KeyAlias keyAlias) {
        return cachedCryptographerMap.get(keyAlias);
    }

    /**
     * Sets the cryptographer for the given KeyAlias.
     *
     * @param keyAlias
     * @param cryptographer
     * @throws IllegalStateException
     *             if cryptographer is already set.
     */
    @VisibleForTesting
    void setCryptographer(Cryptographer.KeyAlias keyAlias, Cryptographer cryptographer) throws IllegalStateException {
        if (cachedCryptographerMap.containsKey(keyAlias)) {
            throw new IllegalStateException("Cryptographer for " + keyAlias.toString() + " already set");
        }
        cachedCryptographerMap.put(keyAlias, cryptographer);
    }

    private static final Cryptographer NO_CRYPTOGRAPHER = new NoopCryptographer();
}
