/*
 * Wires encryption for the public API: an audit logger built on the service context provider, then
 * an encryption service that takes that logger and the key store configuration.
 */
package com.torneno.common.config;

import com.torneno.common.crypto.CryptoSpringConfig;
import com.torneno.common.crypto.DecryptionAuditLogger;
import com.torneno.common.crypto.DecryptionAuditLoggerImpl;
import com.torneno.common.crypto.KeyStoreConfig;
import com.torneno.core.crypto.ExecutionContext;
import com.torneno.encryption.EncryptionServiceImpl;
import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.suiteapi.encryption.EncryptionService;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import({ CryptoSpringConfig.class })
public class EncryptionSpringConfig {
    @Bean
    public DecryptionAuditLogger decryptionAuditLogger(ServiceContextProvider svcCtxProvider) {
        return new DecryptionAuditLoggerImpl(svcCtxProvider);
    }

    @Bean
    public EncryptionService encryptionService(DecryptionAuditLogger decryptionAuditLogger, KeyStoreConfig keyStoreConfig) {
        // The execution context is fixed to PUBLIC_API here, so the EncryptionService bean from
        // this method always carries that context. KeyStoreConfig is resolved from the context,
        // which includes the beans of the imported CryptoSpringConfig.
        return new EncryptionServiceImpl(ExecutionContext.PUBLIC_API, decryptionAuditLogger, keyStoreConfig);
    }
}
