/*
 * Implements ScsPluginRegistry with a class that adds no state or behaviour.
 */
package com.torneno.security.external;

public class ScsPluginRegistryImpl implements ScsPluginRegistry {
}
