/*
 * Pairs the interface with a nested implementation that keeps six collaborators given to its
 * constructor. Two of them are record types of this program: a RelatedActionExecutionHelper and a
 * RecordBindingProviderFactory, the latter built from a RecordService. So a RecordService, and
 * what it needs, must be built before this factory. RelatedActionsProviderFactoryImpl in turn
 * takes this factory, next to the quick-task factory.
 */
package com.torneno.record;

import com.torneno.ap2.portal.SiteLocaleSettingsProvider;
import com.torneno.ix.binding.BinderFacade;
import com.torneno.process.execution.StartableProcessValidator;
import com.torneno.record.data.RecordBindingProviderFactory;
import com.torneno.services.spring.ServiceContextProvider;

/**
 * Makes the providers of the related actions configured on a record type.
 */
public interface RelatedActionsProviderConfiguredFactory {

  class RelatedActionsProviderConfiguredFactoryImpl implements RelatedActionsProviderConfiguredFactory {
    private final BinderFacade binderFacade;
    private final StartableProcessValidator startableProcessValidator;
    private final SiteLocaleSettingsProvider siteLocaleSettingsProvider;
    private final ServiceContextProvider serviceContextProvider;
    private final RelatedActionExecutionHelper relatedActionExecutionHelper;
    private final RecordBindingProviderFactory recordBindingProviderFactory;

    /**
     * Stores each argument as given, without checking for null; the order of parameters is what
     * callers must match.
     */
    public RelatedActionsProviderConfiguredFactoryImpl(BinderFacade binderFacade, StartableProcessValidator startableProcessValidator, SiteLocaleSettingsProvider siteLocaleSettingsProvider, ServiceContextProvider serviceContextProvider, RelatedActionExecutionHelper relatedActionExecutionHelper, RecordBindingProviderFactory recordBindingProviderFactory) {
      this.binderFacade = binderFacade;
      this.startableProcessValidator = startableProcessValidator;
      this.siteLocaleSettingsProvider = siteLocaleSettingsProvider;
      this.serviceContextProvider = serviceContextProvider;
      this.relatedActionExecutionHelper = relatedActionExecutionHelper;
      this.recordBindingProviderFactory = recordBindingProviderFactory;
    }
  }
}
