/*
 * Implements CustomBrandingService over a TypeService and a LegacyServiceProvider. Both are given
 * at construction and held in final fields, and the class declares no other members.
 */
package com.torneno.suite.cfg;

import com.torneno.common.config.LegacyServiceProvider;
import com.torneno.suiteapi.type.TypeService;

public class CustomBrandingServiceImpl implements CustomBrandingService {
  private final TypeService typeService;
  private final LegacyServiceProvider legacyServiceProvider;

  public CustomBrandingServiceImpl(TypeService typeService, LegacyServiceProvider legacyServiceProvider) {
    this.typeService = typeService;
    this.legacyServiceProvider = legacyServiceProvider;
  }
}
