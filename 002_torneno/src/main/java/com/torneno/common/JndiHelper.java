package com.torneno.common;

/**
 * For helping with the "java:" prefix of JNDI data source keys.
 */
public final class JndiHelper {
  private JndiHelper() {};

  private static final String JAVA_PREFIX = "java:";
  private static final int JAVA_PREFIX_LENGTH = JAVA_PREFIX.length();
  private static final String[] VALID_NAME_SPACES = new String[] { "comp", "module", "app", "global", "jboss" };

  /**
   * Adds a slash after the "java:" prefix of the jndi key.
   *
   * @param dataSourceKey the key starting with "java:"
   * @return the key with a slash added after the prefix
   */
  public static String fixDataSourceKey(String dataSourceKey) {
    // The first five characters are replaced without checking them, e.g. "java:jdbc/ds" becomes
    // "java:/jdbc/ds". Keys shorter than the prefix throw.
    return JAVA_PREFIX + "/" + dataSourceKey.substring(JAVA_PREFIX_LENGTH);
  }

  /**
   * Checks for a key with jndi prefix "java:" that is neither followed by a slash
   * nor by a valid namespace.
   */
  public static boolean invalidDataSourceKey(String dataSourceKey) {
    // A key that is exactly "java:" makes charAt throw, because nothing follows the prefix.
    return (dataSourceKey.startsWith(JAVA_PREFIX))
      && (dataSourceKey.charAt(JAVA_PREFIX_LENGTH) != '/')
      && !validNameSpace(dataSourceKey);
  }

  /**
   * Checks for a valid JNDI namespace right after the "java:" prefix, where
   * the prefix is already confirmed to be present.
   */
  private static boolean validNameSpace(String dataSourceKey) {
    for (String nameSpace : VALID_NAME_SPACES) {
      // The namespace must end the key or be followed by a slash, so "java:global/ds" counts as valid
      // but "java:globalds" does not.
      int end = JAVA_PREFIX_LENGTH + nameSpace.length();
      if (dataSourceKey.startsWith(nameSpace, JAVA_PREFIX_LENGTH)
          && (dataSourceKey.length() == end || dataSourceKey.charAt(end) == '/')) {
        return true;
      }
    }
    return false;
  }

}
