/*
 * A process-wide switch, off at start, reached through singleton(). It can be read, or set while
 * returning its old value.
 */
package com.torneno.environments.core;

import com.torneno.core.expr.portable.environment.SailErrorStackForTestsFeatureFlag;

public final class DefaultSailErrorStackForTestsFeatureFlag implements SailErrorStackForTestsFeatureFlag
{
  private DefaultSailErrorStackForTestsFeatureFlag() {}

  /**
   * Created eagerly, and the private constructor keeps this the only instance.
   */
  private final static DefaultSailErrorStackForTestsFeatureFlag SINGLETON = new DefaultSailErrorStackForTestsFeatureFlag();

  public static DefaultSailErrorStackForTestsFeatureFlag singleton()
  {
    return SINGLETON;
  }

  /**
   * Shared by everyone who uses singleton(), so a change made through isEnabled(boolean) is seen
   * by every caller.
   */
  private boolean isEnabled = false;

  @Override
  public boolean isEnabled()
  {
    return isEnabled;
  }

  // Sets the flag and returns its previous value
  public boolean isEnabled(boolean newValue)
  {
    // Starting from false, isEnabled(true) returns false. A later isEnabled(false) returns true,
    // which lets a caller restore the earlier state.
    boolean retval = isEnabled;
    isEnabled = newValue;
    return retval;
  }
}
