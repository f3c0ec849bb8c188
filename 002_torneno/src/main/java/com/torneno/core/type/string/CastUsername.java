/*
 * Renders a value as text. Non-empty results are wrapped in double quotes when the core
 * configuration's castUsernameQuotes flag is set.
 */
package com.torneno.core.type.string;

import com.torneno.core.CoreConfiguration;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.type.Cast;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.suite.cfg.ConfigurationFactory;

/**
 * Converts a user name to text, optionally wrapped in quotes.
 */
public class CastUsername
  extends Cast
{
  
  /**
   * The configuration is read once, when the class loads, so the quoting choice stays fixed
   * afterwards.
   */
  private static final CoreConfiguration config = (CoreConfiguration) ConfigurationFactory.getConfiguration(CoreConfiguration.class);
  public static final boolean castUsernameQuotes = config.isCastUsernameQuotes();
  
  public CastUsername()
  {
    super();
  }

  @SuppressWarnings("unchecked")
  @Override
  public <T> T cast(Type<T> to, Type from, Object value, Session session)
  {
    if (value == null)
    {
      return (T)"";
    }
    
    String string = value.toString();
    
    // Treat empty strings as null-values, not Strings
    if(string.length() == 0) {
      return (T)""; 
    }

    // For example, the value alice gives "alice" with quoting on and alice with it off.
    if(castUsernameQuotes) {
      return (T) ("\"" + string + "\"");
    } else {
      return (T)string;
    }     
    
  }
}
