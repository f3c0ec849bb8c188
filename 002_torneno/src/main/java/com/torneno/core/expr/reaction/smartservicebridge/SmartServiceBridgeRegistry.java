/*
 * Registers smart services as reaction functions in two ways. At startup, after construction, it
 * walks the configured activity class schemas and registers a base bridge for each one whose Java
 * class loads and is assignable to ExposedAsReaction. Plugin smart services are registered and
 * unregistered one at a time through the public methods. A map from each plugin's complete key to
 * its reaction key lets unregister find the reaction later.
 */
package com.torneno.core.expr.reaction.smartservicebridge;

import com.torneno.common.config.ConfigObjectRepository;
import com.torneno.core.expr.reaction.ExposedAsReaction;
import com.torneno.core.expr.reaction.ReactionFunctionProvider;
import com.torneno.process.SmartServiceProvider;
import com.torneno.process.SmartServiceRegistry;
import com.torneno.process.admin.LoadSmartNodeACSchemas;
import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.suiteapi.process.framework.AppianSmartService;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.PostConstruct;

import org.apache.log4j.Logger;

public class SmartServiceBridgeRegistry {

  private static final Logger LOG = Logger.getLogger(SmartServiceBridgeRegistry.class);

  private final ServiceContextProvider serviceContextProvider;
  private final ReactionFunctionProvider reactionFunctionProvider;
  /**
   * Filled only by createAndRegisterReactionFunction; bridges registered at startup have no entry,
   * so unregister ignores them.
   */
  private final Map<String, String> reactionKeyByCompleteKey = new HashMap<>();

  public SmartServiceBridgeRegistry(final ServiceContextProvider serviceContextProvider,
      final ReactionFunctionProvider reactionFunctionProvider) {
    this.serviceContextProvider = serviceContextProvider;
    this.reactionFunctionProvider = reactionFunctionProvider;
  }

  @PostConstruct
  private void registerLegacySmartServicesAsReactions() {
    final LoadSmartNodeACSchemas smartNodeConfig = ConfigObjectRepository.getConfigObject(LoadSmartNodeACSchemas.class);
    smartNodeConfig.getAcSchemas().stream()
        .filter(activityClassSchema -> activityClassSchema.getJavaClassName() != null)
        .forEach(activityClassSchema -> {
          try {
            final Class<?> activityClass = smartNodeConfig.getActivityClass(activityClassSchema.getJavaClassName());
            if (ExposedAsReaction.class.isAssignableFrom(activityClass)) {
              final SmartServiceBridgeReaction bridge = new SmartServiceBridgeReaction(serviceContextProvider,
                  activityClassSchema, activityClassSchema.getLocalId());
              reactionFunctionProvider.registerReaction(bridge);
            }
          } catch (final ClassNotFoundException e) {
            // A class that fails to load is logged and skipped, so the remaining schemas still get
            // registered.
            LOG.warn("Unable to load activity class for smart service with name: " + activityClassSchema
                .getJavaClassName());
          }
        });
  }

  public void createAndRegisterReactionFunction(final SmartServiceProvider instance,
      final SmartServiceRegistry smartServiceRegistry) throws AppianException {
    Class<? extends AppianSmartService> activityClass;
    try {
      activityClass = instance.getActivityClass();
    } catch (final ClassNotFoundException e) {
      // A missing activity class aborts registration, wrapped in the declared checked exception,
      // before any reaction is registered.
      throw new AppianException(e);
    }
    final String completeKey = instance.getCompleteKey();
    // The reaction id is the part of the complete key after its last colon.
    final PluginSmartServiceBridgeReaction pluginSmartServiceBridgeReaction = new PluginSmartServiceBridgeReaction(
        extractModuleKeyFromCompleteKey(completeKey),
        serviceContextProvider, smartServiceRegistry, activityClass, instance.getActivityClassSchema());
    reactionFunctionProvider.registerReaction(pluginSmartServiceBridgeReaction);
    reactionKeyByCompleteKey.put(completeKey, pluginSmartServiceBridgeReaction.getKey());
  }

  private String extractModuleKeyFromCompleteKey(final String completeKey) {
    final int splitIndex = completeKey.lastIndexOf(':');
    // For "plugin.key:module" the last colon is at index 10 and "module" is returned; "a:b:c"
    // gives "c"; a key with no colon is returned whole.
    return splitIndex >= 0 ? completeKey.substring(splitIndex + 1) : completeKey;
  }

  public void unregister(final SmartServiceProvider smartServiceProvider) {
    final String reactionKey = reactionKeyByCompleteKey.get(smartServiceProvider.getCompleteKey());
    // Providers never registered through this registry have no mapping and are ignored.
    if (reactionKey != null) {
      reactionFunctionProvider.unregisterReaction(reactionKey);
    }
  }
}
