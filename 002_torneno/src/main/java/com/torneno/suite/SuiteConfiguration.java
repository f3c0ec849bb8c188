package com.torneno.suite;

import com.torneno.common.AppianVersion;
import com.torneno.common.config.AbstractConfiguration;

import java.io.File;

/**
 * Settings of the whole installation, from the "conf.suite" bundle (or custom.properties keys
 * prefixed "conf.suite.", or system properties "apn.conf.suite.KEY"): the folders under AE_HOME,
 * the database, the administrator's name, the version, the public address of the web application and a few
 * tuning values.
 */
public class SuiteConfiguration extends AbstractConfiguration {
  private String linkRoot;

  public SuiteConfiguration() {
    super("conf.suite");
  }

  @Override
  public File getAeHome() {
    return super.getAeHome();
  }

  /**
   * The folder of the log files, AE_HOME/logs unless AE_LOGS is set.
   */
  public String getAeLogs() {
    return getString("AE_LOGS", new File(getAeHome(), "logs").getPath());
  }

  /**
   * The folder the installation's data lives under, AE_HOME unless BASE_PATH is set.
   */
  public File getBasePath() {
    return new File(getString("BASE_PATH", getAeHome().getPath()));
  }

  /**
   * The folder of the engine servers, AE_HOME/server unless ENGINE_SERVER is set.
   */
  public String getEngineServer() {
    return getString("ENGINE_SERVER", new File(getAeHome(), "server").getPath());
  }

  /**
   * The folder of the engine servers' configuration files, under the engine server folder.
   */
  public String getEngineServerConfPath() {
    return getString("ENGINE_SERVER_CONF", new File(getEngineServer(), "conf").getPath());
  }

  /**
   * The JDBC address of the database the stored configuration values are kept in, an embedded H2
   * database in AE_HOME/_admin/db unless DATABASE_URL is set.
   */
  public String getDatabaseUrl() {
    return getString("DATABASE_URL", "jdbc:h2:" + new File(getAeHome(), "_admin/db/appian").getAbsolutePath());
  }

  /**
   * The name of the system administrator, whom server-side work runs as.
   */
  public String getUsername() {
    return getString("USERNAME", "administrator");
  }

  public String getAppianVersion() {
    return getString("VERSION", "1.0.0");
  }

  public AppianVersion getAppianVersionMetadata() {
    return AppianVersion.parseVersion(getAppianVersion());
  }

  /**
   * The address the web application is reached at, such as http://localhost:8080/suite: the
   * address set by {@link #configureLinkRoot} if any, else SCHEME://SERVER_AND_PORT/CONTEXT.
   */
  public String getBaseUri() {
    if (linkRoot != null) {
      return linkRoot;
    }
    return getString("SCHEME", "http") + "://" + getString("SERVER_AND_PORT", "localhost:8080") + "/" + getString("CONTEXT", "suite");
  }

  /**
   * Sets the address of the web application for this process, as recorded elsewhere. The private
   * scheme is how the server reaches itself; links use the public one.
   */
  public void configureLinkRoot(String privateScheme, String publicScheme, String serverAndPort, String applicationContext) {
    String scheme = publicScheme != null ? publicScheme : privateScheme;
    linkRoot = scheme + "://" + serverAndPort + "/" + applicationContext;
  }

  /**
   * Days before today that daylight saving transitions are looked for.
   */
  public Integer getDSTWindowDaysBack() {
    return getInt("DST_WINDOW_DAYS_BACK", 365);
  }

  /**
   * Days after today that daylight saving transitions are looked for.
   */
  public Integer getDSTWindowDaysForward() {
    return getInt("DST_WINDOW_DAYS_FORWARD", 365);
  }

  public int getWeblogicSessionAttributeFilterClassloaderCacheSize() {
    return getInt("WEBLOGIC_SESSION_ATTRIBUTE_FILTER_CLASSLOADER_CACHE_SIZE", 100);
  }

  public int getWeblogicSessionAttributeFilterClassloaderCacheExpireSec() {
    return getInt("WEBLOGIC_SESSION_ATTRIBUTE_FILTER_CLASSLOADER_CACHE_EXPIRE_SEC", 3600);
  }

  /**
   * The name of the WorkManager to use where the application server offers none: SERIAL or
   * PARALLEL (conf.suite.defaultWorkManager); null when not set.
   */
  public String getDefaultWorkManager() {
    return getString("defaultWorkManager", null);
  }
}
