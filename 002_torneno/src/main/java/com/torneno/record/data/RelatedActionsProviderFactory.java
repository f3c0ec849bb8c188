/*
 * Pairs the interface with a nested implementation that holds the quick-task and the configured
 * related-action factories. Both must be built first, and RelatedActionsProviderByTypeImpl takes
 * the result.
 */
package com.torneno.record.data;

import com.torneno.record.RelatedActionsProviderConfiguredFactory;
import com.torneno.record.RelatedActionsProviderQuickTaskImplFactory;

/**
 * Makes the providers of the related actions of records.
 */
public interface RelatedActionsProviderFactory {

  class RelatedActionsProviderFactoryImpl implements RelatedActionsProviderFactory {
    private final RelatedActionsProviderQuickTaskImplFactory relatedActionsProviderQuickTaskImplFactory;
    private final RelatedActionsProviderConfiguredFactory relatedActionsProviderConfiguredFactory;

    /**
     * Stores both factories as given, without checking for null.
     */
    public RelatedActionsProviderFactoryImpl(RelatedActionsProviderQuickTaskImplFactory relatedActionsProviderQuickTaskImplFactory, RelatedActionsProviderConfiguredFactory relatedActionsProviderConfiguredFactory) {
      this.relatedActionsProviderQuickTaskImplFactory = relatedActionsProviderQuickTaskImplFactory;
      this.relatedActionsProviderConfiguredFactory = relatedActionsProviderConfiguredFactory;
    }
  }
}
