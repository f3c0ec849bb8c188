/*
 * Declares a registry type with no members; ScsPluginRegistryImpl implements it.
 */
package com.torneno.security.external;

public interface ScsPluginRegistry {
}
