/*
 * Holds switches for expression evaluation. Each getter reads a boolean key from the configuration
 * named in the constructor and passes its DEFAULT_ constant as the fallback. The mutable static
 * flags start at those same defaults in the static block and are not connected to the getters
 * here. getConstants returns the single instance obtained from ConfigurationFactory when the class
 * initializes.
 */
package com.torneno.core.type;

import com.torneno.common.config.AbstractConfiguration;
import com.torneno.suite.cfg.ConfigurationFactory;

public class Configuration extends AbstractConfiguration {
  public static final boolean DEFAULT_AUTO_EXPAND = true;
  public static final boolean DEFAULT_SELECT_NULL_FROM_INVALID_LIST = false;
  public static final boolean DEFAULT_SELECT_NULL_FROM_INVALID_FIELD = false;
  public static final boolean DEFAULT_TOSTRING_EXPR_HIDES_ERROR = false;

  public static boolean AUTO_EXPAND;
  public static boolean SELECT_NULL_FROM_INVALID_LIST;
  public static boolean SELECT_NULL_FROM_INVALID_FIELD;
  static {
    AUTO_EXPAND = DEFAULT_AUTO_EXPAND;
    SELECT_NULL_FROM_INVALID_LIST = DEFAULT_SELECT_NULL_FROM_INVALID_LIST;
    SELECT_NULL_FROM_INVALID_FIELD = DEFAULT_SELECT_NULL_FROM_INVALID_FIELD;
  }

  /**
   * Static initializers run in textual order, so the static flags already hold their defaults when
   * the factory is called here.
   */
  private static final Configuration config = ConfigurationFactory.getConfiguration(Configuration.class);

  public Configuration() {
    super("server.conf.processcommon.internal");
  }

  public boolean getAutoExpand() {
    return getBoolean("AUTO_EXPAND", DEFAULT_AUTO_EXPAND);
  }

  public boolean getSelectNullFromInvalidList() {
    return getBoolean("SELECT_NULL_FROM_INVALID_LIST", DEFAULT_SELECT_NULL_FROM_INVALID_LIST);
  }

  public boolean getSelectNullFromInvalidField() {
    return getBoolean("SELECT_NULL_FROM_INVALID_FIELD", DEFAULT_SELECT_NULL_FROM_INVALID_FIELD);
  }
  
  public boolean getToStringExpressionHidesError() {
    return getBoolean("TOSTRING_EXPR_HIDES_ERROR", DEFAULT_TOSTRING_EXPR_HIDES_ERROR);
  }
  
  public static Configuration getConstants() {
    return config;
  }
}
