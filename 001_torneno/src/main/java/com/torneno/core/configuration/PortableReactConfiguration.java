package com.torneno.core.configuration;

/**
 * Settings of the reactive interface runtime, given by the ReactConfigurationProvider.
 */
public interface PortableReactConfiguration {
}
