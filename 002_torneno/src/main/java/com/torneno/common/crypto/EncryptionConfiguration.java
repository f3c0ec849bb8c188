/*
 * Reads and writes the encryption settings kept under the conf.encryption.internal configuration
 * and fills in defaults where a key is unset. KeyStoreConfig reads the keystore and key settings
 * from here and writes back a generated password, a random initialization vector and the fallback
 * charset name, so that later starts reuse the same values.
 */
package com.torneno.common.crypto;

import aQute.lib.base64.Base64;

import com.torneno.common.config.AbstractRdbmsConfiguration;
import com.torneno.common.config.ReadWriteConfiguration;
import com.google.common.base.Strings;

public class EncryptionConfiguration extends AbstractRdbmsConfiguration {
    /**
     * These two constants wrap the stored password: getKeystorePassword returns prefix, stored
     * value and suffix joined, so the stored property alone is not the full keystore password.
     */
    private static final String keystorePasswordPrefix = "HJQScqUp1l";
    private static final String keystorePasswordSuffix = "KiT2on42Kp";
    
    protected static final String KEYSTORE_PASSWORD = "KEYSTORE_PASSWORD";
    protected static final String KEY_ALGORITHM = "KEY_ALGORITHM";
    protected static final String KEY_ALIAS = "KEY_ALIAS";
    protected static final String KEYSTORE_FILE = "KEYSTORE_FILE";
    protected static final String KEYSTORE_TYPE = "KEYSTORE_TYPE";
    protected static final String KEY_SIZE = "KEY_SIZE";
    protected static final String KEY_CHARSET_NAME = "KEY_CHARSET_NAME";
    protected static final String KEY_FALLBACK_CHARSET_NAME = "KEY_FALLBACK_CHARSET_NAME";
    protected static final String KEY_STATIC_VECTOR = "KEY_STATIC_VECTOR";

    public EncryptionConfiguration() {
        super("conf.encryption.internal");
    }

    public EncryptionConfiguration(ReadWriteConfiguration readWriterConfiguration) {
        super("conf.encryption.internal", readWriterConfiguration);
    }
    
    
    public String getKeystoreFile() {
        return getString(KEYSTORE_FILE, getAeHome() + "/_admin/shared/appian.keystore");
        
    }
    
    public String getKeystoreType() {
        return getString(KEYSTORE_TYPE, "JCEKS");
    }
    
    public String getKeyCharsetName() {
        return getString(KEY_CHARSET_NAME, "UTF-8");
    }
    
    public String getFallbackCharsetName() {
        // Has no default and returns null when unset. KeyStoreConfig then stores the JVM default
        // charset name here, so that name stays fixed even if the system default later changes.
        return getString(KEY_FALLBACK_CHARSET_NAME);
    }
    
    public void setFallbackCharsetName(String defaultCharset) {
        setProperty(KEY_FALLBACK_CHARSET_NAME, defaultCharset);
    }
    
    /**
     * Returns null when the stored value is missing or empty. Otherwise a stored value of, say,
     * "abc" yields prefix + "abc" + suffix as one char array, while setKeystorePassword stores
     * only the raw value.
     */
    public char[] getKeystorePassword() {
        String pwd = null;
        String passwordBase = getString(KEYSTORE_PASSWORD, null);
        if(!Strings.isNullOrEmpty(passwordBase)) {
            pwd = keystorePasswordPrefix + passwordBase + keystorePasswordSuffix;
        }
        if (null == pwd) {
            return null;
        }
        return pwd.toCharArray();
    }
    
    public void setKeystorePassword(String password) {
        setProperty(KEYSTORE_PASSWORD, password);
    }

    public String getKeyAlgorithm() {
        return getString(KEY_ALGORITHM, "AES");
    }
    
    /**
     * Stored as Base64 text and decoded on read. A null result, for an unset or empty value, makes
     * KeyStoreConfig generate and store a new 8-byte vector.
     */
    public byte[] getStaticInitializationVector() {
        String iv = getString(KEY_STATIC_VECTOR, null);
        
        if(Strings.isNullOrEmpty(iv)) {
            return null;
        }
        else {
            return Base64.decodeBase64(iv);
        }
    }
    
    public void setStaticInitializationVector(byte[] iv) {
        String storedValue = Base64.encodeBase64(iv);
        setProperty(KEY_STATIC_VECTOR, storedValue);
    }
    
    public Long getKeySize() {
        return getLong(KEY_SIZE, 128L);
    }
}
