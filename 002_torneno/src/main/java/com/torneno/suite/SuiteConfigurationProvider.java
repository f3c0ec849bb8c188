/*
 * Declares nothing; its nested SuiteConfigurationProviderImpl is an equally empty implementation.
 */
package com.torneno.suite;

public interface SuiteConfigurationProvider {

  class SuiteConfigurationProviderImpl implements SuiteConfigurationProvider {
  }
}
