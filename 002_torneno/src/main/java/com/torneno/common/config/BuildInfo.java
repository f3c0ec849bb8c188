/*
 * Reads build version and revision from the "build.info" properties file; if loading throws for
 * any reason, both values are set to "Unknown" so the getters never depend on that file existing.
 */
package com.torneno.common.config;

import org.apache.commons.configuration.PropertiesConfiguration;

public class BuildInfo extends AbstractConfiguration {
  private PropertiesConfiguration buildInfo;

  public BuildInfo() {
    super("conf.build");
    try {
      buildInfo = new PropertiesConfiguration("build.info");
    }
    catch (Exception e) {
      buildInfo = new PropertiesConfiguration();
      buildInfo.addProperty("build.version", "Unknown");
      buildInfo.addProperty("build.revision", "Unknown");
    }
  }

  public String getBuildVersion() {
    return buildInfo.getString("build.version");
  }

  public String getBuildRevision() {
    return buildInfo.getString("build.revision");
  }
}
