package com.torneno.core.expr.evolution;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Wrapper class that allows extensions to specify their VersionChains in a single object.
 */
public class ExtensionVersionSpec {
    /**
     * Keyed by extension name, so each extension has at most one chain. Because this is a HashMap,
     * the order of getVersionChains is unspecified.
     */
    private final Map<String, VersionChain> versionChainsMap = new HashMap<>();

    /**
     * Sets a VersionChain object for the specified extension.
     * Overwrites any prior VersionChain for the specified extension.
     * @param extension The extension name this versionchain applies to
     * @param versionChain The new VersionChain object
     */
    public void setExtensionVersionChain(String extension, VersionChain versionChain) {
        versionChainsMap.put(extension, versionChain);
    }

    /**
     * Removes the VersionChain objects for the specified extension.
     */
    public void removeExtensionVersionSpecs(String extension) {
        versionChainsMap.remove(extension);
    }

    /**
     * @return A new List containing the VersionChains in this spec
     */
    public List<VersionChain> getVersionChains() {
        // The list is a copy, but the VersionChain objects in it are shared with this spec.
        return new ArrayList<>(versionChainsMap.values());
    }

    /**
     * @return The map of VersionChains in this spec, keyed by extension name
     */
    public Map<String, VersionChain> getVersionChainsMap() {
        // Returns the live map, so changes made through it alter this spec.
        return versionChainsMap;
    }
}
