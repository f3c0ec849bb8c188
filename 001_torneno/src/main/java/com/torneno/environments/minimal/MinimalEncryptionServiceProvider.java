/*
 * Gives each caller a new MinimalEncryptionStringService and ignores the execution context.
 */
package com.torneno.environments.minimal;

import com.torneno.core.crypto.EncryptionStringService;
import com.torneno.core.crypto.EncryptionStringServiceProvider;
import com.torneno.core.crypto.ExecutionContext;

public class MinimalEncryptionServiceProvider implements EncryptionStringServiceProvider {
    @Override
    public EncryptionStringService getEncryptionStringService(ExecutionContext context) {
        return new MinimalEncryptionStringService();
    }
}
