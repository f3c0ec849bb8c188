/*
 * Supplies the configuration an evaluation reads: SAIL and tracing configuration objects, and
 * flags for system rule editing, debug error messages and how toString of an expression treats
 * errors. It also gives client-feature and user-agent dictionaries, URI, link-root and
 * context-path strings, and a check on a folder id. Only getClientFeatures takes a script context.
 */
package com.torneno.core.expr.portable.environment;

import com.torneno.core.configuration.PortableSailConfiguration;
import com.torneno.core.configuration.PortableTracingConfiguration;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.util.FluentDictionary;

public interface SettingsProvider {

  PortableSailConfiguration getSailConfiguration();
  
  PortableTracingConfiguration getTracingConfiguration();

  boolean isSystemRulesEditingEnabled();

  boolean isDebugEvalErrorMessagesEnabled();

  /**
   * @param scriptContext script context
   * @return client settings
   */
  FluentDictionary getClientFeatures(AppianScriptContext scriptContext);
  
  /**
   * @return user agent settings
   */
  FluentDictionary getUserAgent();

  String getSuiteBaseUri();

  boolean getToStringExpressionHidesError();

  String getLinkRoot();

  String getBaseUri();

  boolean isUserPhotosFolder(Long id);

  String getContextPath();
}
