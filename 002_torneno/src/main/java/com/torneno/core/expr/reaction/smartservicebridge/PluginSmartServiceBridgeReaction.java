/*
 * Bridges a plugin-supplied smart service into a reaction function, reusing the base class's
 * activation flow but swapping in plugin-specific pieces. The display name comes from the plugin's
 * resource bundle. Execution runs through a default executor with an escalated service context for
 * the invoking user. Smart-service exceptions are turned into localized alert messages. The
 * executor built here overrides validation, so the base class's validation check never fails.
 */
package com.torneno.core.expr.reaction.smartservicebridge;

import com.torneno.common.config.ConfigObjectRepository;
import com.torneno.process.SmartServiceRegistry;
import com.torneno.process.admin.LoadSmartNodeACSchemas;
import com.torneno.process.runtime.framework.ActivityExecutor;
import com.torneno.process.runtime.framework.DefaultActivityExecutor;
import com.torneno.services.EscalatedServiceContext;
import com.torneno.services.ServiceContext;
import com.torneno.services.ServiceContextFactory;
import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.suiteapi.process.ActivityClassSchema;
import com.torneno.suiteapi.process.exceptions.SmartServiceException;
import com.torneno.suiteapi.process.framework.ActivityExecutionMetadata;
import com.torneno.suiteapi.process.framework.AppianSmartService;
import com.torneno.util.BundleUtils;

import java.util.Locale;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.function.Supplier;

class PluginSmartServiceBridgeReaction extends SmartServiceBridgeReaction {

  private static final String NAME_PROPERTY_KEY = "name";

  private final Class<? extends AppianSmartService> activityClass;
  private final SmartServiceRegistry smartServiceRegistry;

  public PluginSmartServiceBridgeReaction(final String smartServiceId,
      final ServiceContextProvider serviceContextProvider,
      final SmartServiceRegistry smartServiceRegistry,
      final Class<? extends AppianSmartService> activityClass,
      final ActivityClassSchema activityClassSchema) {
    // The reaction key becomes the base prefix plus smartServiceId, which the registry derives
    // from the plugin's complete key.
    super(serviceContextProvider, activityClassSchema, smartServiceId);
    this.smartServiceRegistry = smartServiceRegistry;
    this.activityClass = activityClass;
  }

  @Override
  public Supplier<Optional<String>> getDisplayNameSupplier(final Locale locale) {
    // The lookup runs each time the supplier is invoked. A missing "name" entry yields an empty
    // Optional, and the base activate then falls back to the reaction key.
    return () -> {
      final String resourceBundleName = ConfigObjectRepository.getConfigObject(LoadSmartNodeACSchemas.class)
          .getResourceBundleName(activityClass);
      // The bundle is located through the activity class's own class loader rather than this
      // class's.
      final ResourceBundle bundle = BundleUtils.getBundle(resourceBundleName, locale, activityClass.getClassLoader());
      return Optional.ofNullable(BundleUtils.retrieveString(bundle, NAME_PROPERTY_KEY, null));
    };
  }

  @Override
  protected ActivityExecutor createActivityExecutor(final ActivityExecutionMetadata activityExecutionMetadata) {
    return new NonValidatingActivityExecutor(activityExecutionMetadata, activityClass);
  }

  private class NonValidatingActivityExecutor extends DefaultActivityExecutor {
    public NonValidatingActivityExecutor(final ActivityExecutionMetadata metadata,
        final Class<? extends AppianSmartService> activityClass) {
      // The executor runs under an escalated context built for metadata.getUser(), which the base
      // class fills with the current caller's identity.
      super(metadata, (Class) activityClass, getEscalatedServiceContext(metadata.getUser()), smartServiceRegistry);
    }

    // Skips validation; always reports no error.
    @Override
    public String validate() throws Exception {
      return null;
    }
  }

  private EscalatedServiceContext getEscalatedServiceContext(final String effectiveUsername) {
    final ServiceContext serviceContext = serviceContextProvider.get();
    return ServiceContextFactory.createEscalatedServiceContext(serviceContext, effectiveUsername);
  }

  @Override
  protected String getErrorMessage(final Exception exception) {
    if (exception instanceof SmartServiceException) {
      // The alert text is localized with the locale of the current service context; any other
      // exception falls back to its plain message.
      final Locale locale = serviceContextProvider.get().getLocale();
      return ((SmartServiceException) exception).getAlertMessage(locale);
    } else {
      return super.getErrorMessage(exception);
    }
  }
}
