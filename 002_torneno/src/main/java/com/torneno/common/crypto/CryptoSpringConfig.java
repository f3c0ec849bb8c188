/*
 * Spring configuration exposing the encryption settings and key store configuration as beans,
 * importing the persistence, charset registry and read-write configuration setups alongside it.
 */
package com.torneno.common.crypto;

import com.torneno.common.config.AppianPersistenceSpringConfig;
import com.torneno.common.config.ReadWriteConfiguration;
import com.torneno.plugins.charset.CharsetRegistry;
import com.torneno.plugins.charset.CharsetRegistrySpringConfig;
import com.torneno.security.auth.SpringSecurityContextHelper;
import com.torneno.suite.cfg.adminconsole.ReadWriteConfigurationSpringConfig;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import({AppianPersistenceSpringConfig.class, CharsetRegistrySpringConfig.class, ReadWriteConfigurationSpringConfig.class})
public class CryptoSpringConfig {
  @Bean
  public KeyStoreConfig keyStoreConfig(EncryptionConfiguration encryptionConfiguration, CharsetRegistry charsetRegistry) throws Exception {
    KeyStoreConfig config = new KeyStoreConfig(encryptionConfiguration, charsetRegistry);
    // finish runs under an admin security context, and the bean is returned only after it
    // completes, so dependents receive an already finished KeyStoreConfig.
    SpringSecurityContextHelper.runAsAdmin(() -> {
      config.finish();
    });
    return config;
  }

  @Bean
  public EncryptionConfiguration encryptionConfiguration(ReadWriteConfiguration readWriteConfiguration) {
    return new EncryptionConfiguration(readWriteConfiguration);
  }
}
