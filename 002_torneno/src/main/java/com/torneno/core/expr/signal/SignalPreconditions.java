/*
 * Offers Guava-style argument, null and state checks for the signal package, routing each one
 * through the delegate that currentDelegate returns. The asserting delegate runs the matching
 * Guava Preconditions check. When that check throws, it logs the exception at error level and
 * rethrows it unchanged. Callers therefore see the usual IllegalArgumentException,
 * NullPointerException or IllegalStateException. The no-op delegate performs no check and returns
 * references as given.
 */
package com.torneno.core.expr.signal;

import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.suite.cfg.FeatureToggleConfiguration;
import com.google.common.base.Preconditions;

import javax.annotation.Nullable;

import org.apache.log4j.Logger;

final class SignalPreconditions {
  private static final Logger LOG = Logger.getLogger(SignalPreconditions.class);
  private static final FeatureToggleConfiguration featureToggleConfiguration = ConfigurationFactory.getConfiguration(
      FeatureToggleConfiguration.class);

  private SignalPreconditions() {}

  private static final Delegate NO_OP_DELEGATE = new NoOpDelegate();
  private static final Delegate ASSERTING_DELEGATE = new AssertingDelegate();

  /**
   * Returns the asserting delegate, so every public check below both validates and logs its
   * failures.
   */
  private static Delegate currentDelegate() {
    return ASSERTING_DELEGATE;
  }

  public static void checkArgument(boolean expression) {
    currentDelegate().checkArgument(expression);
  }

  public static void checkArgument(boolean expression, @Nullable String errorMessageTemplate, @Nullable Object... errorMessageArgs) {
    currentDelegate().checkArgument(expression, errorMessageTemplate, errorMessageArgs);
  }

  /**
   * Returns the reference so the check can be used inline in an assignment.
   */
  public static <T> T checkNotNull(T reference) {
    return currentDelegate().checkNotNull(reference);
  }

  public static <T> T checkNotNull(T reference, @Nullable String errorMessageTemplate, @Nullable Object... errorMessageArgs) {
    return currentDelegate().checkNotNull(reference, errorMessageTemplate, errorMessageArgs);
  }

  public static void checkState(boolean expression) {
    currentDelegate().checkState(expression);
  }

  public static void checkState(boolean expression, @Nullable String errorMessageTemplate, @Nullable Object... errorMessageArgs) {
    currentDelegate().checkState(expression, errorMessageTemplate, errorMessageArgs);
  }

  private interface Delegate {
    void checkArgument(boolean expression);

    void checkArgument(boolean expression, @Nullable String errorMessageTemplate, @Nullable Object... errorMessageArgs);

    <T> T checkNotNull(T reference);

    <T> T checkNotNull(T reference, @Nullable String errorMessageTemplate, @Nullable Object... errorMessageArgs);

    void checkState(boolean expression);

    void checkState(boolean expression, @Nullable String errorMessageTemplate, @Nullable Object... errorMessageArgs);
  }

  private static class AssertingDelegate implements Delegate {

    @Override
    public void checkArgument(boolean expression) {
      // The Guava call is wrapped in a Runnable so one helper can log and rethrow. The lambda can
      // capture the parameters because they are effectively final.
      doAndLogException(() -> Preconditions.checkArgument(expression));
    }

    @Override
    public void checkArgument(boolean expression, @Nullable String errorMessageTemplate,
        @Nullable Object... errorMessageArgs) {
      doAndLogException(() -> Preconditions.checkArgument(expression, errorMessageTemplate, errorMessageArgs));
    }

    @Override
    public <T> T checkNotNull(T reference) {
      // Written inline rather than through doAndLogException because a Runnable returns no value
      // and this check must return the reference.
      try {
        return Preconditions.checkNotNull(reference);
      } catch (Exception e) {
        LOG.error("Failed signal precondition", e);
        throw e;
      }
    }

    @Override
    public <T> T checkNotNull(T reference, @Nullable String errorMessageTemplate, @Nullable Object... errorMessageArgs) {
      try {
        return Preconditions.checkNotNull(reference, errorMessageTemplate, errorMessageArgs);
      } catch (Exception e) {
        LOG.error("Failed signal precondition", e);
        throw e;
      }
    }

    @Override
    public void checkState(boolean expression) {
      doAndLogException(() -> Preconditions.checkState(expression));
    }

    @Override
    public void checkState(boolean expression, @Nullable String errorMessageTemplate,
        @Nullable Object... errorMessageArgs) {
      doAndLogException(() -> Preconditions.checkState(expression, errorMessageTemplate, errorMessageArgs));
    }

    /**
     * Only Exceptions are caught, so Errors pass through with no log entry. Rethrowing e needs no
     * throws clause because Runnable.run throws only unchecked exceptions, and Java's precise
     * rethrow accepts that.
     */
    private static void doAndLogException(Runnable r) {
      try {
        r.run();
      } catch (Exception e) {
        LOG.error("Failed signal precondition", e);
        throw e;
      }
    }
  }

  private static class NoOpDelegate implements Delegate {

    /**
     * Ignores the expression, so a false condition returns normally.
     */
    @Override
    public void checkArgument(boolean expression) {
      // no-op
    }

    @Override
    public void checkArgument(boolean expression, @Nullable String errorMessageTemplate, @Nullable Object... errorMessageArgs) {
      // no-op
    }

    @Override
    public <T> T checkNotNull(T reference) {
      // no-op
      return reference;
    }

    @Override
    public <T> T checkNotNull(T reference, @Nullable String errorMessageTemplate, @Nullable Object... errorMessageArgs) {
      // no-op
      return reference;
    }

    @Override
    public void checkState(boolean expression) {
      // no-op
    }

    @Override
    public void checkState(boolean expression, @Nullable String errorMessageTemplate, @Nullable Object... errorMessageArgs) {
      // no-op
    }
  }
}
