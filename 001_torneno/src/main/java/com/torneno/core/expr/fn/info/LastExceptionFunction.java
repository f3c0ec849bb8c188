/*
 * Turns the exception last recorded on the evaluation path into an Error record for expressions.
 * eval reads the path's last exception and passes it to buildException. buildException normalizes
 * it with getAppianRuntimeException and unwraps one ExpressionRuntimeException layer with
 * getCause. It then fills code, title, message, details, a one-level cause record,
 * comparison-failure data and an original message. The static helpers are public or
 * package-visible so LogLastExceptionFunction can reuse the same normalization.
 */
package com.torneno.core.expr.fn.info;

import com.torneno.core.data.DictionaryBuilder;
import com.torneno.core.data.Record;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.exceptions.AppianComparisonFailure;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.type.TypeCastException;
import com.torneno.core.util.FluentRecord;
import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;

import javax.xml.namespace.QName;

@SuppressWarnings({ "rawtypes", "unchecked" })
public class LastExceptionFunction extends PublicFunction {
  public static final String FN_NAME = "lasterror";
  
  private static final String ERROR_DATA_FIELD = "data";
  private static final String ERROR_CAUSE_FIELD = "cause";
  private static final String ERROR_DETAILS_FIELD = "details";
  private static final String ERROR_ORIGINAL_MESSAGE_WITH_ERROR_CODE = "originalMessageWithErrorCode";
  private static final String ERROR_MESSAGE_FIELD = "message";
  private static final String ERROR_TITLE_FIELD = "title";
  private static final String ERROR_CODE_FIELD = "code";
  
  private static final String ERROR_LOCAL_PART = "Error";
  private static final QName ERROR_QNAME = new QName("http://www.appian.com/ae/types/2009", ERROR_LOCAL_PART);
  
  // Takes no arguments; when the path has no recorded exception the result is a NULL-typed null
  // rather than an empty Error record.
  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
    check(value, 0, 0);
    Throwable t = evalPath.getLastException();
    if (t == null) {
      return Type.NULL.valueOf(null);
    }
    return buildException(context.getLocale(), t);
  }
  
  /**
   * Creates an Error record from a {@link Throwable}. This method is public so it can be re-used
   * by other functions such as {@link LogLastExceptionFunction}.
   */
  public static Value buildException(java.util.Locale locale, Throwable t) {
    // Every branch of getAppianRuntimeException returns an object, so ae is non-null, and code,
    // title and details describe the outer throwable t rather than the unwrapped cause.
    AppianRuntimeException ae = getAppianRuntimeException(t);
    
    Type<Record> errorType = Type.getType(ERROR_QNAME);
    
    // error code, title and details come from the exception itself (wrapped if needed)
    String code = ae.getErrorCode().toString();
    String title = ae.getLocalizedTitle(locale);
    String details = ae.getLocalizedMessage(locale);
    
    // Unwrap an ExpressionRuntimeException to surface the underlying error
    Throwable cause = getCause(t);
    // The message comes from the unwrapped cause. For a TypeCastException the same text is also
    // appended directly to details, with no separator.
    String message = getMessage(cause, locale);
    if (cause instanceof TypeCastException) {
      details += message;
    }
    // Expose the original message when the underlying error has a different error code
    String originalMessageWithErrorCode = "";
    AppianRuntimeException wrappedCause = getAppianRuntimeException(cause);
    // Filled only when the cause's error code differs from the outer code, for example an
    // ExpressionRuntimeException wrapping an exception with another code; a matching code leaves
    // the empty string.
    if (wrappedCause != null && (code != null && !code.equals(wrappedCause.getErrorCode().toString()))) {
      originalMessageWithErrorCode = wrappedCause.getLocalizedMessageWithErrorCode(locale);
    }
    
    // Only AppianComparisonFailure data is exposed, searching at most five levels of causes.
    Value data = null;
    // limit++ < 5 lets the loop visit t and at most four causes below it. The loop does not stop
    // at a match, so the deepest AppianComparisonFailure within those five levels supplies the
    // data: for t -> A -> B where A and B are both failures, B wins.
    int limit = 0;
    for (Throwable iterate = t; iterate != null && limit++ < 5; iterate = iterate.getCause()) {
      if (iterate instanceof AppianComparisonFailure) {
        AppianComparisonFailure failure = (AppianComparisonFailure) iterate;
        data = DictionaryBuilder.builder()
          .add("expected", failure.getExpected())
          .add("actual", failure.getActual())
          .add("typeOfExpected", Type.TYPE.valueOf(failure.getExpected().getType()))
          .add("typeOfActual", Type.TYPE.valueOf(failure.getActual().getType()))
          .buildValue();
        // The dictionary of expected, actual and their types is wrapped in a Variant before it is
        // stored in the data field.
        data = new Variant(data);
      }
    }
    // Without a comparison failure the data field holds a null Variant, not Java null.
    if (data == null) {
      data = Type.VARIANT.valueOf(null);
    }
    
    Record causeError = getCauseErrorRecord(cause, code, errorType);
    
    return FluentRecord
        .create(errorType)
        .put(ERROR_CODE_FIELD, code)
        .put(ERROR_TITLE_FIELD, title)
        .put(ERROR_MESSAGE_FIELD, message)
        .put(ERROR_DETAILS_FIELD, details)
        .put(ERROR_CAUSE_FIELD, causeError)
        .put(ERROR_DATA_FIELD, data)
        .put(ERROR_ORIGINAL_MESSAGE_WITH_ERROR_CODE, originalMessageWithErrorCode)
        .toValue();
  }

  // Describes the cause's own cause: reuses the outer code, takes the class name as title and the
  // raw message, and leaves other fields unset. Returns null when there is no deeper throwable.
  private static Record getCauseErrorRecord(Throwable cause, String code, Type<Record> errorType) {
    Record causeError;
    if (cause != null && cause.getCause() != null) {
      causeError = FluentRecord
          .create(errorType)
          .put(ERROR_CODE_FIELD, code)
          .put(ERROR_TITLE_FIELD, cause.getCause().getClass().getName())
          .put(ERROR_MESSAGE_FIELD, cause.getCause().getMessage())
          .toRecord();
    } else {
      causeError = null;      
    }
    return causeError;
  }
  
  /**
   * Convert a throwable into an Appian RuntimeException.  If the throwable is already an Appian
   * RuntimeException it is returned as is, otherwise we wrap it before returning it
   * 
   * @param t the Throwable
   * @return an AppianRuntimeException
   */
  static AppianRuntimeException getAppianRuntimeException(Throwable t) {
    // Checked AppianException instances are wrapped. AppianRuntimeException instances, including
    // ExpressionRuntimeException, which is a subtype since it is assigned to ae below, are
    // returned unchanged. Any other throwable is wrapped in a new ExpressionRuntimeException.
    AppianRuntimeException ae = null;
    if (t instanceof AppianException) {
      ae = new AppianRuntimeException((AppianException) t);
    } else if (t instanceof AppianRuntimeException) {
      ae= (AppianRuntimeException) t;
    } else {
      ae = new ExpressionRuntimeException(t);
    }
    return ae;
  }

  // cause must be non-null; buildException ensures this because getCause never returns null for a
  // non-null input.
  private static String getMessage(Throwable cause, java.util.Locale locale) {
    String message; 
    if (cause instanceof AppianException) {
      message = ((AppianException) cause).getLocalizedMessage(locale);
    } else if (cause instanceof AppianRuntimeException) {
      message = ((AppianRuntimeException) cause).getLocalizedMessage(locale);
    } else {
      message = cause.getMessage();
    }
    return message;
  }
  
  // Same dispatch as getMessage, but asks the exception classes for the message with its error
  // code; plain throwables fall back to getMessage with no code.
  public static String getMessageWithErrorCode(Throwable cause, java.util.Locale locale) {
    String message;
    if (cause instanceof AppianException) {
      message = ((AppianException) cause).getLocalizedMessageWithErrorCode(locale);
    } else if (cause instanceof AppianRuntimeException) {
      message = ((AppianRuntimeException) cause).getLocalizedMessageWithErrorCode(locale);
    } else {
      message = cause.getMessage();
    }
    return message;
  }

  // Unwraps one level only, and only for an ExpressionRuntimeException that has a cause; anything
  // else, including a cause-less ExpressionRuntimeException, is returned as is.
  public static Throwable getCause(Throwable t) {
    if (t instanceof ExpressionRuntimeException && t.getCause() != null) {
      return t.getCause();
    }
    return t;
  }
}
