package com.torneno.suiteapi.security.external;

import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.exceptions.ObjectNotFoundException;

import java.util.Map;

/**
 * Holds the secured values (credentials) of external systems, by system key: the values shared by
 * the whole system and the values of the current user.
 */
public interface SecureCredentialsStore {

  Map<String, String> getSystemSecuredValues(String systemKey)
      throws InsufficientPrivilegesException, ObjectNotFoundException;

  Map<String, String> getUserSecuredValues(String systemKey)
      throws InsufficientPrivilegesException, ObjectNotFoundException;
}
