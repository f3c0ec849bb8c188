/*
 * VersionSpec is an immutable value naming one version of a function or rule by uuid, name, domain
 * and version label, and it is built only through static factories. Function factories derive the
 * uuid as the domain, "!", then the canonical name, while rule factories take the uuid as given
 * and always use Domain.SYS. The current and deprecated factories fill in fixed labels. Equality
 * and hashing use version, uuid and name, not domain.
 */
package com.torneno.core.expr.evolution;

import com.torneno.core.expr.Domain;

import java.util.Objects;

/**
 * A VersionSpec is a set of attributes which uniquely identify a version of a function or rule.
 *
 * This class has private constructor and provides static build methods.
 */
public final class VersionSpec {
  /**
   * The constructor compares against this label, so passing "CURRENT" to forFunctionVersion or
   * forRuleVersion also produces a current spec.
   */
  private static final String CURRENT_VERSION = "CURRENT";

  /**
   * Deprecated specs differ from others only by this label and set no flag.
   */
  private static final String DEPRECATED_VERSION = "unsupported";

  private final String version;
  private final String uuid;
  private final String name;
  private final Domain domain;
  /**
   * Set once from the version label at construction.
   */
  private final boolean isCurrentVersionSpec;

  private VersionSpec(String uuid, String name, Domain domain, String version) {
    // A null argument throws NullPointerException before any field is assigned.
    Objects.requireNonNull(uuid);
    Objects.requireNonNull(name);
    Objects.requireNonNull(domain);
    Objects.requireNonNull(version);

    this.uuid = uuid;
    this.name = name;
    this.domain = domain;
    this.version = version;
    this.isCurrentVersionSpec = version.equals(CURRENT_VERSION);
  }

  /**
   * Builds the uuid of a function from its domain and canonical name.
   */
  public static VersionSpec forFunctionVersion(Domain domain, String canonicalName, String version) {
    // For the domain FN and the name "map", the uuid is FN's string form, then "!map".
    return new VersionSpec(domain + "!" + canonicalName, canonicalName, domain, version);
  }

  public static VersionSpec forRuleVersion(String ruleUuid, String canonicalName, String version) {
    return new VersionSpec(ruleUuid, canonicalName, Domain.SYS, version);
  }

  public static VersionSpec forCurrentVersionOfFunction(Domain domain, String canonicalName) {
    return new VersionSpec(domain + "!" + canonicalName, canonicalName, domain, CURRENT_VERSION);
  }

  public static VersionSpec forCurrentVersionOfRule(String ruleUuid, String canonicalName) {
    return new VersionSpec(ruleUuid, canonicalName, Domain.SYS, CURRENT_VERSION);
  }

  public static VersionSpec forDeprecatedVersionOfFunction(Domain domain, String canonicalName) {
    return new VersionSpec(domain + "!" + canonicalName, canonicalName, domain, DEPRECATED_VERSION);
  }

  public String getVersion() {
    return version;
  }

  public String getUuid() {
    return uuid;
  }

  public String getName() {
    return name;
  }

  public Domain getDomain() {
    return domain;
  }

  public boolean isCurrentVersionSpec() {
    return isCurrentVersionSpec;
  }

  @Override
  public String toString() {
    return "VersionSpec{" +
        "version='" + version + '\'' +
        ", uuid='" + uuid + '\'' +
        ", name='" + name + '\'' +
        ", domain='" + domain + '\'' +
        '}';
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    VersionSpec that = (VersionSpec) o;
    // Domain is left out. For function specs it already appears in the uuid, so two function specs
    // can be equal only if their domains have the same string form.
    return Objects.equals(version, that.version) &&
        Objects.equals(uuid, that.uuid) &&
        Objects.equals(name, that.name);
  }

  @Override
  public int hashCode() {
    // Uses the same three fields as equals, so equal specs have equal hashes.
    return Objects.hash(version, uuid, name);
  }
}
