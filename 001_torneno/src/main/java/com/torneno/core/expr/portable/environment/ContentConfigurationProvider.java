package com.torneno.core.expr.portable.environment;

/**
 * Gives the current settings of document content.
 */
public interface ContentConfigurationProvider {
  ContentConfiguration getContentConfiguration();
}
