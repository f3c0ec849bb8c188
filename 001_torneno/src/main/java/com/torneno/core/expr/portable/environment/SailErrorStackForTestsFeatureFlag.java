package com.torneno.core.expr.portable.environment;

/**
 * Whether an interface error adds its stack trace when the evaluation has no evaluation status id,
 * for tests that need to see it.
 */
public interface SailErrorStackForTestsFeatureFlag {
  boolean isEnabled();
}
