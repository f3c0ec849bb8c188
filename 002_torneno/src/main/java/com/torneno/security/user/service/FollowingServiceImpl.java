/*
 * Implements FollowingService over the record-follower DAO and the security context provider. Both
 * are injected through the constructor and kept in final fields.
 */
package com.torneno.security.user.service;

import com.torneno.security.auth.SecurityContextProvider;
import com.torneno.security.user.persistence.RecordFollowerCfgDao;

public class FollowingServiceImpl implements FollowingService {
  private final RecordFollowerCfgDao recordFollowerCfgDao;
  private final SecurityContextProvider securityContextProvider;

  /**
   * Neither argument is checked for null; both are stored as passed.
   */
  public FollowingServiceImpl(RecordFollowerCfgDao recordFollowerCfgDao, SecurityContextProvider securityContextProvider) {
    this.recordFollowerCfgDao = recordFollowerCfgDao;
    this.securityContextProvider = securityContextProvider;
  }
}
