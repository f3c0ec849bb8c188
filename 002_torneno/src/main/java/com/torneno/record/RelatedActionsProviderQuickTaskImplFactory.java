package com.torneno.record;

import com.torneno.common.config.LegacyServiceProvider;

/**
 * Makes the providers of the related actions that are quick tasks.
 */
public interface RelatedActionsProviderQuickTaskImplFactory {

  class RelatedActionsProviderQuickTaskImplFactoryImpl implements RelatedActionsProviderQuickTaskImplFactory {
    private final LegacyServiceProvider legacyServiceProvider;

    public RelatedActionsProviderQuickTaskImplFactoryImpl(LegacyServiceProvider legacyServiceProvider) {
      this.legacyServiceProvider = legacyServiceProvider;
    }
  }
}
