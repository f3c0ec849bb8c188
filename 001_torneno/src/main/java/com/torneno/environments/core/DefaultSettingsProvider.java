package com.torneno.environments.core;

import com.torneno.core.configuration.PortableSailConfiguration;
import com.torneno.core.configuration.PortableTracingConfiguration;
import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.environment.SettingsProvider;
import com.torneno.core.sail.UiSourceBindings;
import com.torneno.core.util.FluentDictionary;
import com.torneno.suite.SuiteConfiguration;
import com.torneno.suite.cfg.ConfigurationFactory;

import java.net.URI;

/**
 * Settings for a minimal environment. Boolean settings return false; the addresses come from the
 * suite configuration (its configuration files, else this machine); the context path and user
 * agent lookups throw UnsupportedOperationException.
 */
public class DefaultSettingsProvider implements SettingsProvider
{
  private final PortableSailConfiguration sailConfiguration;
  private final static String USE_CLIENT_LOCALE_KEY = "USE_CLIENT_LOCALE";

  /**
   * Falls back to a DefaultSailConfiguration when none is supplied.
   */
  public DefaultSettingsProvider()
  {
    this.sailConfiguration = new DefaultSailConfiguration();
  }

  public DefaultSettingsProvider(PortableSailConfiguration sailConfiguration)
  {
    this.sailConfiguration = sailConfiguration;
  }

  @Override
  public PortableSailConfiguration getSailConfiguration()
  {
    return sailConfiguration;
  }

  @Override
  public PortableTracingConfiguration getTracingConfiguration()
  {
    // Returns a new DefaultTracingConfiguration on every call.
    return new DefaultTracingConfiguration();
  }

  @Override
  public boolean isSystemRulesEditingEnabled()
  {
    return false;
  }

  @Override
  public boolean isDebugEvalErrorMessagesEnabled()
  {
    return false;
  }

  /**
   * Builds from the features bound in the context, or an empty dictionary if none are bound.
   * USE_CLIENT_LOCALE is then always set to true, overwriting any bound value.
   */
  @Override
  public FluentDictionary getClientFeatures(AppianScriptContext context)
  {
    Value clientFeaturesBindingsValue = context.getAttributeOrNull(UiSourceBindings.ENV_CLIENT_FEATURES);
    FluentDictionary featuresDictionary;
    if (Value.isNull(clientFeaturesBindingsValue))
    {
      featuresDictionary = FluentDictionary.create();
    }
    else
    {
      // Assumes the bound value dereferences to a Dictionary. Any other type raises a
      // ClassCastException here.
      Dictionary bindingsFeaturesDictionary = (Dictionary) clientFeaturesBindingsValue.dereference().getValue();
      featuresDictionary = FluentDictionary.fromExistingDictionary(bindingsFeaturesDictionary);
    }

    featuresDictionary.put(USE_CLIENT_LOCALE_KEY, Value.TRUE);
    return featuresDictionary;
  }

  @Override
  public FluentDictionary getUserAgent()
  {
    throw new UnsupportedOperationException();
  }

  /**
   * The address of the web application, such as http://localhost:8080/suite.
   */
  @Override
  public String getSuiteBaseUri()
  {
    return ConfigurationFactory.getConfiguration(SuiteConfiguration.class).getBaseUri();
  }

  /**
   * The address of the server that the web application runs on, such as http://localhost:8080.
   */
  @Override
  public String getBaseUri()
  {
    URI suiteBaseUri = URI.create(getSuiteBaseUri());
    return suiteBaseUri.getScheme() + "://" + suiteBaseUri.getRawAuthority();
  }

  @Override
  public boolean getToStringExpressionHidesError()
  {
    return false;
  }

  /**
   * Links start at the address of the web application.
   */
  @Override
  public String getLinkRoot()
  {
    return getSuiteBaseUri();
  }

  @Override
  public boolean isUserPhotosFolder(Long id)
  {
    return false;
  }

  @Override
  public String getContextPath()
  {
    throw new UnsupportedOperationException();
  }
}
