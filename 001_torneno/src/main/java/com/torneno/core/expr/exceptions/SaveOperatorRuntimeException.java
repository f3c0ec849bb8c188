package com.torneno.core.expr.exceptions;

import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

/**
 * Wrapper ExpressionRuntimeException thrown specifically when encountering a failure during
 * an evaluation in Save-mode.
 */
public final class SaveOperatorRuntimeException extends ExpressionRuntimeException {

  private final String errorSourceEvalPath;
  private final boolean enableLogging;

  /**
   * Internally facing constructor
   *
   * @param cause    target exception thrown from Save-mode evaluation
   * @param evalPath current EvalPath of Save-mode evaluation (pass-through)
   *
   * @throws IllegalArgumentException if the EvalPath indicates we are currently not evaluating in Save-Mode
   */
  public SaveOperatorRuntimeException(Throwable cause, EvalPath evalPath) {
    // The cause must be non-null, because its localized message is read before anything else runs.
    // That message becomes the only argument of SAVE_OPERATOR_RUNTIME_ERROR.
    super(cause, ErrorCode.SAVE_OPERATOR_RUNTIME_ERROR, new Object[] { cause.getLocalizedMessage() });

    // The wrapper takes the cause's stack trace, so it reports where the save-mode failure
    // happened rather than this constructor.
    setStackTrace(cause.getStackTrace());

    this.errorSourceEvalPath = evalPath == null
        ? ""
        : evalPath.toString();
    this.enableLogging = true;

    // A null evalPath counts as save mode, so it never fails the check below, and it records no
    // source path.
    boolean isSaveMode = evalPath == null
        ? true
        : evalPath.isSaveMode();

    // This check runs only after super and the fields are set, so the instance under construction
    // is thrown away.
    if (!isSaveMode) {
      throw new IllegalArgumentException("SaveOperatorRuntimeException should only be thrown when evaluating in Save-mode");
    }
  }

  /**
   * Externally-facing constructor for unwrapping a SaveOperatorRuntimeException.
   */
  public SaveOperatorRuntimeException(final UnwrappedExpressionExceptionDelegate delegate, final boolean enableLogging) {
    super(delegate);

    this.enableLogging = enableLogging;
    // Unwrapped instances carry no source eval path.
    this.errorSourceEvalPath = "";
  }

  public String getSourceEvalPath() {
    return this.errorSourceEvalPath;
  }

  public boolean isLoggingEnabled() {
    return this.enableLogging;
  }

  /**
   * Factory method for creating a SaveOperatorRuntimeException given an Object with an invalid Type for a Save operation
   *
   * @param invalidSaveInto Object that failed to be return as a Save-able Type
   * @param evalPath        current EvalPath of Save-mode evaluation (pass-through)
   * @return SaveOperatorRuntimeException for invalid Tree Save operation
   */
  public static SaveOperatorRuntimeException createSaveOperatorException(final Value invalidSaveInto, final EvalPath evalPath) {
    // String.valueOf renders the rejected value into the message, so a null Value gives "null"
    // instead of failing.
    final ExpressionRuntimeException invalidSaveIntoException = new ExpressionRuntimeException(
        ErrorCode.INVALID_SAVE_INTO,
        new Object[] { String.valueOf(invalidSaveInto) }
    );

    return createSaveOperatorException(invalidSaveIntoException, evalPath);

  }

  /**
   * Factory method for creating a SaveOperatorRuntimeException Given a cause (target exception thrown from Save-mode evaluation) and
   * the evalPath of the current Save-mode evaluation.
   *
   * @param cause    target exception thrown from Save-mode evaluation
   * @param evalPath current EvalPath of Save-mode evaluation (pass-through)
   * @return SaveOperatorRuntimeException for any other unexepected failure
   */
  public static SaveOperatorRuntimeException createSaveOperatorException(final Throwable cause, final EvalPath evalPath) {
    // An exception that is already wrapped is returned as is, so repeated calls never nest
    // wrappers.
    if (cause instanceof SaveOperatorRuntimeException) {
      return (SaveOperatorRuntimeException) cause;
    }

    if (cause instanceof AppianRuntimeException) {
      // Runtime exceptions are wrapped directly
      return new SaveOperatorRuntimeException(cause, evalPath);
    }

    // A checked AppianException is turned into a runtime one and passed through the branch above.
    // Any other throwable first becomes an AppianException, so recursion ends within three calls.
    if (cause instanceof AppianException) {
      return createSaveOperatorException(
          new AppianRuntimeException((AppianException) cause),
          evalPath
      );
    }

    // Wrap any other Non-appian exceptions as a generic AppianException
    return createSaveOperatorException(new AppianException(cause), evalPath);
  }

  /* ******************************************************************
   *                Pass-through equals and hashCode
   * ******************************************************************/
  @Override
  public boolean equals(final Object o) {
    // Equality and hashing are left to the superclass; the added fields play no part.
    return super.equals(o);
  }

  @Override
  public int hashCode() {
    return super.hashCode();
  }
}
