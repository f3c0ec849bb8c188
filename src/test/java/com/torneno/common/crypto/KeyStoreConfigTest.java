/*
 * Exercises KeyStoreConfig against encryption settings kept in an H2 database in a temporary
 * folder. Each call to configuration opens a new DaoContext on the same database path. Two
 * KeyStoreConfig instances built in one test therefore act like two starts of the program that
 * share a keystore file and the stored settings. An authentication is set before each test so
 * stored settings record who changed them, and every DaoContext opened is closed after it.
 */
package com.torneno.common.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import com.torneno.common.config.FatalConfigurationException;
import com.torneno.common.config.persistence.Config;
import com.torneno.common.config.persistence.ConfigDaoJpaImpl;
import com.torneno.common.config.persistence.ConfigService;
import com.torneno.common.config.persistence.ConfigServiceImpl;
import com.torneno.common.config.persistence.ReadWriteConfigurationDaoImpl;
import com.torneno.plugins.charset.CharsetRegistry;
import com.torneno.rdbms.hb.DaoContext;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;

public class KeyStoreConfigTest {
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * Collects every context that configuration opens so signOutAndClose can close all of them,
   * including those of earlier simulated starts.
   */
  private final List<DaoContext> daoContexts = new ArrayList<>();
  /**
   * Holds the service from the most recent configuration call; the first test reads the stored
   * keystore password through it.
   */
  private ConfigService settings;

  @Before
  public void signIn() {
    // Credentials and authorities are empty; only the name matters, because it is the updated-by
    // value the first test checks.
    SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken("jane", null, Collections.emptyList()));
  }

  @After
  public void signOutAndClose() {
    SecurityContextHolder.clearContext();
    daoContexts.forEach(DaoContext::close);
  }

  /** The settings as the program keeps them, in a database opened again at each start. */
  private EncryptionConfiguration configuration(File keystore) {
    // Same path on every call, so a later call sees the rows an earlier one wrote.
    DaoContext daoContext = new DaoContext("jdbc:h2:" + new File(folder.getRoot(), "db/appian").getPath());
    daoContexts.add(daoContext);
    settings = new ConfigServiceImpl(new ConfigDaoJpaImpl(daoContext));
    EncryptionConfiguration configuration = new EncryptionConfiguration(new ReadWriteConfigurationDaoImpl(settings));
    configuration.setProperty(EncryptionConfiguration.KEYSTORE_FILE, keystore.getPath());
    return configuration;
  }

  @Test
  public void keystoreIsMadeOnceAndTextEncryptedWithItDecryptsBack() throws Exception {
    File keystore = new File(folder.getRoot(), "shared/test.keystore");
    KeyStoreConfig first = new KeyStoreConfig(configuration(keystore), new CharsetRegistry());
    // The keystore file does not exist before this call; the restarted instance below has to work
    // with what this start left on disk and in the database.
    first.finish();
    String ciphertext = first.getCryptographer(Cryptographer.KeyAlias.PASSWORD).encrypt("hello w\u00f6rld");

    KeyStoreConfig restarted = new KeyStoreConfig(configuration(keystore), new CharsetRegistry());
    restarted.finish();
    // Text encrypted by the first start must decrypt under the second, so both use the same key
    // material.
    assertEquals("hello w\u00f6rld", restarted.getCryptographer(Cryptographer.KeyAlias.PASSWORD).decrypt(ciphertext));
    Cryptographer saveValue = restarted.getCryptographer(Cryptographer.KeyAlias.SAVE_VALUE);
    // The SAVE_VALUE cryptographers of both starts must produce identical ciphertext for the same
    // input.
    assertEquals(first.getCryptographer(Cryptographer.KeyAlias.SAVE_VALUE).encrypt("same"), saveValue.encrypt("same"));
    // The key is the internal prefix followed by the KEYSTORE_PASSWORD name; its audit fields show
    // the write happened under the signed-in test user.
    Config password = settings.get("conf.encryption.internal." + EncryptionConfiguration.KEYSTORE_PASSWORD);
    assertEquals("jane", password.getUpdatedBy().getUuid());
    assertNotNull(password.getUpdatedTs());
  }

  @Test
  public void passwordWithoutKeystoreFileIsRefused() throws Exception {
    EncryptionConfiguration configuration = configuration(new File(folder.getRoot(), "missing.keystore"));
    // A password is stored while the keystore file named in the settings does not exist, and
    // finish must then throw FatalConfigurationException.
    configuration.setKeystorePassword("set before");
    try {
      new KeyStoreConfig(configuration, new CharsetRegistry()).finish();
      fail();
    } catch (FatalConfigurationException expected) {
    }
  }
}
