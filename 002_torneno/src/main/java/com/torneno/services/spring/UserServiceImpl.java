/*
 * Implements UserService around a ServiceContextProvider that is given once, at construction, and
 * kept final.
 */
package com.torneno.services.spring;

import com.appian.services.UserService;

public class UserServiceImpl implements UserService {
  private final ServiceContextProvider svcCtxProvider;

  public UserServiceImpl(ServiceContextProvider svcCtxProvider) {
    this.svcCtxProvider = svcCtxProvider;
  }
}
