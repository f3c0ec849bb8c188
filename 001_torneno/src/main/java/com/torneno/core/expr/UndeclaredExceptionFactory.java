package com.torneno.core.expr;

/**
 * Static helpers only; the private constructor prevents instances.
 */
public final class UndeclaredExceptionFactory {

  private static final RuntimeException IGNORED_RUNTIME_EXCEPTION = new RuntimeException();

  private UndeclaredExceptionFactory() {

  }

  /**
   * Utility method to rethrow a pending throwable.
   *
   * @param pendingThrowable - throwable to rethrow, may be null
   * @return - {@link #IGNORED_RUNTIME_EXCEPTION} when nothing is thrown, so callers can write
   *           {@code throw throwPending(t);}
   */
  public static RuntimeException throwPending(Throwable pendingThrowable) {
    // if pending throwable was null, return {@link #IGNORED_RUNTIME_EXCEPTION}
    if (pendingThrowable == null) {
      return IGNORED_RUNTIME_EXCEPTION;
    }
    // if pending exception is a runtime exception, then throw
    if (pendingThrowable instanceof RuntimeException) {
      throw (RuntimeException) pendingThrowable;
    }
    // if pending exception is an error, then throw
    if (pendingThrowable instanceof Error) {
      throw (Error) pendingThrowable;
    }

    // else pending exception is a checked exception, rethrown without wrapping
    throwUnchecked(pendingThrowable);
    // Not reached, because throwUnchecked always throws. The return only satisfies the compiler.
    return IGNORED_RUNTIME_EXCEPTION;
  }

  /**
   * Rethrows the given throwable without the compiler requiring it to be declared or wrapped.
   *
   * @param e throwable to rethrow
   */
  @SuppressWarnings("unchecked")
  private static void throwUnchecked(Throwable e) {
    UndeclaredExceptionFactory.<RuntimeException>throwAny(e);
  }

  @SuppressWarnings("unchecked")
  private static <E extends Throwable> void throwAny(Throwable e) throws E {
    // E is inferred as RuntimeException and the cast is erased, so a checked exception leaves
    // unchanged and unwrapped without a throws clause.
    throw (E) e;
  }
}
