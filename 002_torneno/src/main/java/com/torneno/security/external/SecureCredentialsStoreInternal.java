package com.torneno.security.external;

import com.torneno.suiteapi.security.external.SecureCredentialsStore;

/**
 * The server's own view of the {@link SecureCredentialsStore}, under which the store is looked up
 * from inside the server.
 */
public interface SecureCredentialsStoreInternal extends SecureCredentialsStore {
}
