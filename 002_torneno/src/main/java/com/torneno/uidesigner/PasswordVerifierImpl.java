/*
 * Implements the password verifier while holding only the service context provider, fixed at
 * construction in a final field.
 */
package com.torneno.uidesigner;

import com.torneno.services.spring.ServiceContextProvider;

public class PasswordVerifierImpl implements PasswordVerifier {
  private final ServiceContextProvider svcCtxProvider;

  public PasswordVerifierImpl(ServiceContextProvider svcCtxProvider) {
    this.svcCtxProvider = svcCtxProvider;
  }
}
