package com.torneno.ag.security;

import com.torneno.ag.ExtendedUserProfileService;

/**
 * Provides the system salt, made by the salt generator, for the user profile service.
 */
public class SystemSaltProvider {
  private final ExtendedUserProfileService extendedUserService;
  private final Sha1PrngSaltGenerator saltGenerator;

  public SystemSaltProvider(ExtendedUserProfileService extendedUserService, Sha1PrngSaltGenerator saltGenerator) {
    this.extendedUserService = extendedUserService;
    this.saltGenerator = saltGenerator;
  }
}
