/*
 * Holds a read-only map of feature-toggle names to on/off values and answers lookups on it. The
 * constructor removes the empty-string key from the map it is given and then wraps that same map
 * in an unmodifiable view, so a map holding that key must be mutable, and later changes made by
 * the caller still show through. Looking up an unregistered name throws instead of defaulting to
 * false.
 */
package com.torneno.core.expr;

import java.util.Collections;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class keeps track of the state of the feature toggles that are passed into {@link AppianScriptContext}.
 */
class AppianScriptContextFeatureToggles {
    private static final Logger LOG = LoggerFactory.getLogger(AppianScriptContextFeatureToggles.class);
  
    private final Map<String, Boolean> featureToggles;

    AppianScriptContextFeatureToggles(final Map<String, Boolean> featureToggles) {
        if(featureToggles.containsKey("")) {
            LOG.info("Empty featureID (\"\") found. This shouldn't have happened. It will be filtered out " +
              "for SAIL functions that access feature toggles.");
            featureToggles.remove("");
        }
        this.featureToggles = Collections.unmodifiableMap(featureToggles);
    }
    
    Map<String, Boolean> getAllFeatureToggles(){
        return featureToggles;
    }

    boolean isFeatureEnabled(String feature) {
        Boolean featureToggleValue = featureToggles.get(feature);
        if(featureToggleValue == null) {
            throw new IllegalArgumentException(String.format(
              "Could not find feature toggle \"%s\". Did you forget to register it? " +
                "To register a feature toggle, declare a new Spring Bean using new " +
                "FeatureToggleDefinition(\"%s\", <default value>) in your Spring Config",
              feature,
              feature));
        }
        // Unboxes the stored Boolean; a name mapped to null is treated as missing and ends in the
        // exception above.
        return featureToggleValue;
    }
 }
