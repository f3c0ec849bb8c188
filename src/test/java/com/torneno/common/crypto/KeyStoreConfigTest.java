package com.torneno.common.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.torneno.common.config.FatalConfigurationException;
import com.torneno.common.config.persistence.ConfigDaoFileImpl;
import com.torneno.common.config.persistence.ConfigService;
import com.torneno.common.config.persistence.ConfigServiceImpl;
import com.torneno.common.config.persistence.ReadWriteConfigurationDaoImpl;
import com.torneno.plugins.charset.CharsetRegistry;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class KeyStoreConfigTest {
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /** The settings as the program keeps them, in a file read again at each start. */
  private EncryptionConfiguration configuration(File keystore) {
    ConfigService settings = new ConfigServiceImpl(new ConfigDaoFileImpl(new File(folder.getRoot(), "config.properties")));
    EncryptionConfiguration configuration = new EncryptionConfiguration(new ReadWriteConfigurationDaoImpl(settings));
    configuration.setProperty(EncryptionConfiguration.KEYSTORE_FILE, keystore.getPath());
    return configuration;
  }

  @Test
  public void keystoreIsMadeOnceAndTextEncryptedWithItDecryptsBack() throws Exception {
    File keystore = new File(folder.getRoot(), "shared/test.keystore");
    KeyStoreConfig first = new KeyStoreConfig(configuration(keystore), new CharsetRegistry());
    first.finish();
    String ciphertext = first.getCryptographer(Cryptographer.KeyAlias.PASSWORD).encrypt("hello w\u00f6rld");

    KeyStoreConfig restarted = new KeyStoreConfig(configuration(keystore), new CharsetRegistry());
    restarted.finish();
    assertEquals("hello w\u00f6rld", restarted.getCryptographer(Cryptographer.KeyAlias.PASSWORD).decrypt(ciphertext));
    Cryptographer saveValue = restarted.getCryptographer(Cryptographer.KeyAlias.SAVE_VALUE);
    assertEquals(first.getCryptographer(Cryptographer.KeyAlias.SAVE_VALUE).encrypt("same"), saveValue.encrypt("same"));
  }

  @Test
  public void passwordWithoutKeystoreFileIsRefused() throws Exception {
    EncryptionConfiguration configuration = configuration(new File(folder.getRoot(), "missing.keystore"));
    configuration.setKeystorePassword("set before");
    try {
      new KeyStoreConfig(configuration, new CharsetRegistry()).finish();
      fail();
    } catch (FatalConfigurationException expected) {
    }
  }
}
