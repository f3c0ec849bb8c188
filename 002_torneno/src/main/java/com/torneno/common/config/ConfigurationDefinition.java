package com.torneno.common.config;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Describes one config object of a config file: its name, its class, whether it may wait until
 * first use (lazy), the config objects it depends on (comma-separated names), and the resources it
 * parses, given literally or as ant-style patterns with excludes, relative to the loader's base
 * folder.
 */
public class ConfigurationDefinition {
  private String name;
  private Class<? extends ConfigObject> type;
  private boolean lazy;
  private String depends;
  private Set<String> resources = new LinkedHashSet<>();
  private Set<String> patterns = new LinkedHashSet<>();
  private Set<String> excludes = new LinkedHashSet<>();

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public Class<? extends ConfigObject> getType() {
    return type;
  }

  public void setType(Class<? extends ConfigObject> type) {
    this.type = type;
  }

  public boolean isLazy() {
    return lazy;
  }

  public void setLazy(boolean lazy) {
    this.lazy = lazy;
  }

  public String getDepends() {
    return depends;
  }

  public void setDepends(String depends) {
    this.depends = depends;
  }

  public Set<String> getResources() {
    return resources;
  }

  public void setResources(Set<String> resources) {
    this.resources = resources;
  }

  public Set<String> getPatterns() {
    return patterns;
  }

  public void setPatterns(Set<String> patterns) {
    this.patterns = patterns;
  }

  public Set<String> getExcludes() {
    return excludes;
  }

  public void setExcludes(Set<String> excludes) {
    this.excludes = excludes;
  }

  @Override
  public String toString() {
    return "ConfigurationDefinition[name=" + name + ", type=" + (type == null ? null : type.getName()) + ", lazy=" + lazy +
        ", depends=" + depends + ", resources=" + resources + ", patterns=" + patterns + ", excludes=" + excludes + "]";
  }
}
