/*
 * Lists the contexts an encryption call can run in; each constant holds a fixed label that
 * getLoggedName returns unchanged.
 */
package com.torneno.core.crypto;

public enum ExecutionContext {
    PUBLIC_API("Public API"),
    SAIL_COMPONENT("EncryptedTextField"),
    INTERNAL_ENCRYPTION("Internal Encryption"),
    FILE_ENCRYPTION("File Encryption");

    private final String loggedName;

    ExecutionContext(String name) {
        this.loggedName = name;
    }

    public String getLoggedName() {
        return loggedName;
    }
}
