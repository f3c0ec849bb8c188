package com.torneno.exceptions;

import com.torneno.suiteapi.common.exceptions.AppianErrorCodeFormatter;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.common.exceptions.LocaleFormatter;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Function;

import java.util.Locale;

/**
 * Generates a immutable {@link AppianError}
 *
 */
public class AppianErrorBuilder {
  /**
   * Each setter writes into this builder and returns this, so calls can be chained before build().
   */
  private final AppianError.Builder builder;

  public AppianErrorBuilder(Locale targetLocale, ErrorCode code, Object... args) {
    this(new LocaleFormatter(targetLocale), code, args);
  }

  public AppianErrorBuilder(AppianErrorCodeFormatter formatter, ErrorCode code, Object... args) {
    // The message is rendered once, here; the error keeps only the resulting string, not the
    // formatter or the args.
    this(code, code.getMessage(formatter, args));
  }

  public AppianErrorBuilder(ErrorCode code, String message) {
    this.builder = new AppianError.Builder(code.toString(), message);
  }

  public AppianErrorBuilder setTitle(String title) {
	    builder.setTitle(title);
	    return this;
	  }

  public AppianErrorBuilder(ErrorCode code, String message, String title) {
    this.builder = new AppianError.Builder(code.toString(), message, title);
  }

  public AppianErrorBuilder setDetails(String details) {
    builder.setDetails(details);
    return this;
  }

  public AppianErrorBuilder setCause(AppianErrorBuilder causeBuilder) {
    // The cause builder is built at this point, so later changes to causeBuilder do not reach this
    // error.
    return setCause(causeBuilder.build());
  }

  private AppianErrorBuilder setCause(AppianError error) {
    builder.setCause(error);
    return this;
  }

  public AppianError build() {
    return builder.build();
  }

    /**
     * Attempt to generate an AppianError from a Java Throwable, using the supplied error code for any throwable in
     * the chain that does not assert one.
     */
    public static final AppianError fromThrowable(Locale targetLocale, Throwable t, ErrorCode defaultError) {
        // Passing false means a non-Appian throwable in the chain still becomes an error rather
        // than null.
        return fromThrowable(targetLocale, defaultError, false).apply(t);
    }

    /**
     * Attempt to generate an AppianError from a Java Throwable, passing through fromThrowable(targetLocale, false).
     */
    public static final AppianError fromThrowable(Locale targetLocale, Throwable t) {
        return fromThrowable(targetLocale).apply(t);
    }

    /**
     * Generate a Function<Throwable, AppianError> with default behavior that recursively interprets a Java Throwable
     * and its causes as an AppianError. Throwables that are not Appian exceptions are represented by a generic error.
     * The function will return null if the Throwable is null.
     *
     * @param targetLocale
     *        the locale in which the messages should be rendered
     * @return a function translating a Java Throwable into an AppianError
     */
    public static final Function<Throwable, AppianError> fromThrowable(Locale targetLocale) {
        return fromThrowable(targetLocale, false);
    }

  /**
   * Generate a Function<Throwable, AppianError> that recursively interprets a Java Throwable and its causes as an
   * AppianError, using ErrorCode.GENERIC_RUNTIME_ERROR when no error code is asserted. The function will return null
   * if the Throwable is null.
   *
   * @param targetLocale
   *        the locale in which the messages should be rendered
   * @param stopAtNonAppianArt
   *        if true any non-Appian throwable in the chain halts translation and yields null for that throwable
   * @return a function translating a Java Throwable into an AppianError
   */
  @VisibleForTesting
  static final Function<Throwable, AppianError> fromThrowable(final Locale targetLocale,
      final boolean stopAtNonAppianArt) {
    return fromThrowable(targetLocale, ErrorCode.GENERIC_RUNTIME_ERROR, stopAtNonAppianArt);
  }

  /**
   * Generate a Function<Throwable, AppianError> that recursively interprets a Java Throwable and its causes as an
   * AppianError. The function will return null if the Throwable is null.
   *
   * @param targetLocale
   *        the locale in which the messages should be rendered
   * @param defaultError
   *        the error code used when a throwable does not assert one
   * @param stopAtNonAppianArt
   *        if true any non-Appian throwable in the chain halts translation and yields null for that throwable
   * @return a function translating a Java Throwable into an AppianError
   */
  private static final Function<Throwable, AppianError> fromThrowable(
      final Locale targetLocale, final ErrorCode defaultError, final boolean stopAtNonAppianArt) {
    // Each call handles one throwable and recurses into its cause, so the resulting chain of
    // errors mirrors the chain of causes.
    return new Function<Throwable, AppianError>() {
      @Override
      public AppianError apply(Throwable input) {
        // recursion break case
        if (input == null) {
          return null;
        }

        // Only a direct self-reference is cut here, so that a getCause override returning the
        // throwable itself cannot recurse forever.
        Throwable cause = input.getCause();
        // cause cannot reference itself
        if (cause == input) {
          cause = null;
        }

        if (input instanceof com.torneno.suiteapi.common.exceptions.AppianException) {
          com.torneno.suiteapi.common.exceptions.AppianException ae = (com.torneno.suiteapi.common.exceptions.AppianException) input;
          // in case the exception sets the error code as null
          ErrorCode code = null == ae.getErrorCode() ? defaultError : ae.getErrorCode();

          // Causes are translated with the two-argument fromThrowable, which uses
          // GENERIC_RUNTIME_ERROR. A defaultError given by the caller therefore applies only to
          // the outermost throwable.
          return new AppianErrorBuilder(code, ae.getLocalizedMessage(targetLocale),
              ae.getLocalizedTitle(targetLocale)).setCause(
              fromThrowable(targetLocale, stopAtNonAppianArt).apply(cause)).build();
        }

        // Unchecked Appian exceptions are translated the same way as checked ones.
        if (input instanceof AppianRuntimeException) {
          AppianRuntimeException ae = (AppianRuntimeException) input;
          // in case the exception sets the error code as null
          ErrorCode code = null == ae.getErrorCode() ? defaultError : ae.getErrorCode();

          return new AppianErrorBuilder(code, ae.getLocalizedMessage(targetLocale),
              ae.getLocalizedTitle(targetLocale)).setCause(
              fromThrowable(targetLocale, stopAtNonAppianArt).apply(cause)).build();
        }

        // otherwise generate an error from the default error code, recording the throwable in the details
        if (!stopAtNonAppianArt) {

          // This exception is created only to render defaultError's localized message and title.
          // The original throwable is recorded in the details, e.g. "java.io.IOException: disk
          // full", or "java.lang.NullPointerException: null" when it has no message.
          com.torneno.suiteapi.common.exceptions.AppianException ae = new com.torneno.suiteapi.common.exceptions.AppianException(
              defaultError);

          return new AppianErrorBuilder(ae.getErrorCode(), ae.getLocalizedMessage(targetLocale),
              ae.getLocalizedTitle(targetLocale)).setDetails(
              input.getClass().getName() + ": " + input.getMessage()).setCause(
              fromThrowable(targetLocale, stopAtNonAppianArt).apply(cause)).build();
        }

        // With stopAtNonAppianArt set, a non-Appian throwable yields null and its deeper causes
        // are not examined.
        return null;
      }
    };
  }
}
