package com.torneno.common;

import org.osgi.framework.Version;

/**
 * OSGi Version whose comparison treats all-digit qualifiers as integers when major, minor and
 * micro are equal.
 */
public class AppianVersion extends Version {
  public static final AppianVersion emptyVersion = new AppianVersion(0, 0, 0);
  /**
   * No major, minor or micro value can be larger than the ones in this version.
   */
  public static final AppianVersion maxVersion  = new AppianVersion(Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE);

  public AppianVersion(String version) {
    super(version);
  }
  
  private AppianVersion(int major, int minor, int micro, String qualifier) {
    super(major, minor, micro, qualifier);
  }
  
  public AppianVersion(int major, int minor, int micro) {
    super(major, minor, micro);
  }
  
  /**
   * Null, empty or whitespace-only input gives emptyVersion (0.0.0) instead of an exception; other
   * input is trimmed before parsing.
   */
  public static AppianVersion parseVersion(String version) {
    if (version == null) {
      return emptyVersion;
    }
    
    version = version.trim();
    if (version.length() == 0) {
      return emptyVersion;
    }

    return new AppianVersion(version);
  }

  /**
   * <p>
   * Compares two versions. When major, minor and micro are equal and both qualifiers can be converted to an Integer,
   * the qualifiers are compared as Integers. Otherwise the comparison of {@link Version} is used.
   *
   *{@inheritDoc}
   */

  @Override
  public int compareTo(Version other) {
    // With equal major.minor.micro, qualifier "10" sorts after "9" as integers, where string order
    // would put it first. If either qualifier is not numeric, including empty, the plain Version
    // order applies.
    if (getMajor() == other.getMajor() && getMinor() == other.getMinor() && getMicro() == other.getMicro()) {
      try {
        Integer qualifier1 = (Integer)Integer.parseInt(getQualifier());
        Integer qualifier2 = (Integer)Integer.parseInt(other.getQualifier());
        return qualifier1.compareTo(qualifier2);
      } catch (NumberFormatException e) { }
    }
    
    return super.compareTo(other);
  }
}
