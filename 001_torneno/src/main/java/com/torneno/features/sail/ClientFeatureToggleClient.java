package com.torneno.features.sail;

import com.torneno.features.FeatureToggleClient;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A {@link FeatureToggleClient} that gets all its information about which toggles are on or off from a simple
 * {@link Map} of Strings to Booleans. Toggles missing from the map are treated as off.
 */
public class ClientFeatureToggleClient implements FeatureToggleClient {
  private Map<String, Boolean> featureToggles = new HashMap<>();

  public void setFeatureToggles(Map<String, Boolean> featureToggles) {
    // Keeps the caller's map as given, without copying, so later changes to it affect lookups.
    this.featureToggles = featureToggles;
  }

  @Override
  public boolean isFeatureEnabled(String featureId) {
    // A toggle that is missing from the map counts as off.
    return this.featureToggles.getOrDefault(featureId, false);
  }

  /**
   * Method to get all the feature toggles from this client
   *
   * @return an unmodifiable map from the feature toggle name to the boolean indicating if it is on or off
   */
  public Map<String, Boolean> getAllFeatureToggles() {
    // This is a read-only view that still shows later changes to the underlying map.
    return Collections.unmodifiableMap(this.featureToggles);
  }
}
