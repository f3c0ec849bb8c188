/*
 * Turns the exception most recently recorded on the evaluation path into an AppianError record, or
 * returns a null value when none is recorded. eval only validates that no arguments were given and
 * then delegates to the public buildException, which other callers can use with any Throwable.
 * buildException wraps the throwable as an AppianRuntimeException to get its code, title and
 * details, and unwraps one ExpressionRuntimeException layer to get the message. It also scans the
 * cause chain for comparison-failure data and adds a one-level cause record before filling the
 * seven record fields.
 */
package com.torneno.core.expr.fn.info;

import com.torneno.core.Constants;
import com.torneno.core.data.DictionaryBuilder;
import com.torneno.core.data.Record;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.server.fn.test.AppianComparisonFailure;
import com.torneno.core.type.TypeCastException;
import com.torneno.core.util.FluentRecord;
import com.torneno.exceptions.AppianError;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;

/**
 * Expression function that returns the exception last recorded on the evaluation path as an
 * AppianError record, or a null value when nothing has been recorded.
 */
public class LastException extends Function implements Constants {
    /**
     * Field names of the AppianError record that buildException fills; they must match the fields
     * of the type looked up by AppianError.QNAME.
     */
    private static final String ERROR_DATA_FIELD = "data";
    private static final String ERROR_CAUSE_FIELD = "cause";
    private static final String ERROR_DETAILS_FIELD = "details";
    private static final String ERROR_ORIGINAL_MESSAGE_WITH_ERROR_CODE ="originalMessageWithErrorCode";
    private static final String ERROR_MESSAGE_FIELD = "message";
    private static final String ERROR_TITLE_FIELD = "title";
    private static final String ERROR_CODE_FIELD = "code";

    @Override
    public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
        check(value, 0, 0);
        // Nothing is passed in: the exception comes from evaluation-path state set before this
        // function runs.
        Throwable t = evalPath.getLastException();
        if (t == null) {
          return Type.NULL.valueOf(null);
        }

        return buildException(context, t);
    }

    /**
     * Precondition: t is non-null, because getCause and getMessage dereference it. Code, title and
     * details come from the wrapped top-level exception, while the message comes from the
     * unwrapped cause, so the two can describe different layers.
     */
    public static Value buildException(AppianScriptContext context, Throwable t) {
        AppianRuntimeException ae = getAppianRuntimeException(t);
        Type<Record> errorType = Type.getType(AppianError.QNAME);
        java.util.Locale locale = context.getLocale();

        String code = ae.getErrorCode().toString();
        String title = ae.getLocalizedTitle(locale);
        String details = ae.getLocalizedMessage(locale);
        Throwable cause = getCause(t);
        String message = getMessage(cause, locale);
        // Appends the cause's message text directly after the details with no separator, because a
        // TypeCastException carries its useful text only in its message.
        if(cause instanceof TypeCastException) { //details of TypeCastException are custom messages so we include those in details
            details = details.concat(message);
        }

        String originalMessageWithErrorCode = "";
        AppianRuntimeException wrappedCause = getAppianRuntimeException(cause);
        // Filled only when the cause maps to a different error code. For example, if the top-level
        // code differs from the cause's code, the cause's localized message with its own code is
        // kept; otherwise this stays an empty string.
        if(wrappedCause != null && code != null && !code.equals(wrappedCause.getErrorCode().toString())) {
            originalMessageWithErrorCode = wrappedCause.getLocalizedMessageWithErrorCode(locale);
        }

        Value data = null;
        int count = 0;
        // Checks at most five throwables, t and up to four causes, because count++ < 5 passes for
        // counts 0 through 4. When several comparison failures appear, the one deepest in the
        // chain wins because later matches overwrite data.
        for (Throwable iterate = t; iterate != null && count++ < 5; iterate = iterate.getCause()) {
            if (iterate instanceof AppianComparisonFailure) {
                AppianComparisonFailure failure = (AppianComparisonFailure) iterate;
                data = DictionaryBuilder.builder()
                        .add("expected", failure.getExpected())
                        .add("actual", failure.getActual())
                        .add("typeOfExpected", Type.TYPE.valueOf(failure.getExpected().getType()))
                        .add("typeOfActual", Type.TYPE.valueOf(failure.getActual().getType()))
                        .buildValue();
                // Wrapped in a Variant so the data field holds the dictionary as a variant-typed
                // value.
                data = new Variant(data);
            }
        }
        if (data == null) {
            // The data field is never left as a Java null; it gets a null variant instead.
            data = Type.VARIANT.valueOf(null);
        }
        Record causeError = getCauseErrorRecord(cause, code, errorType);

        return FluentRecord.create(errorType)
                .put(ERROR_CODE_FIELD, code)
                .put(ERROR_TITLE_FIELD, title)
                .put(ERROR_MESSAGE_FIELD, message)
                .put(ERROR_DETAILS_FIELD, details)
                .put(ERROR_CAUSE_FIELD, causeError)
                .put(ERROR_DATA_FIELD, data)
                .put(ERROR_ORIGINAL_MESSAGE_WITH_ERROR_CODE, originalMessageWithErrorCode)
                .toValue();
    }

    /**
     * Builds a nested record only when the cause itself has a cause, one level deeper. It reuses
     * the top-level code and uses that inner throwable's class name as the title and its raw
     * message. Any other case gives null.
     */
    private static Record getCauseErrorRecord(Throwable cause, String code, Type errorType) {
        Record causeError;
        if(cause != null && cause.getCause() != null) {
            causeError = FluentRecord.create(errorType)
                    .put(ERROR_CODE_FIELD, code)
                    .put(ERROR_TITLE_FIELD, cause.getCause().getClass().getName())
                    .put(ERROR_MESSAGE_FIELD, cause.getCause().getMessage())
                    .toRecord();
        }
        else {
            causeError = null;
        }
        return causeError;
    }

    /**
     * Never returns null: a checked AppianException is wrapped, a runtime one is passed through,
     * and anything else is wrapped in an ExpressionRuntimeException.
     */
    private static AppianRuntimeException getAppianRuntimeException(Throwable t) {
        AppianRuntimeException ae = null;
        if (t instanceof AppianException) {
            ae = new AppianRuntimeException((AppianException)t);
        } else if (t instanceof AppianRuntimeException) {
            ae=(AppianRuntimeException)t;
        } else {
            ae=new ExpressionRuntimeException(t);    
        }
        return ae;
    }
    private static String getMessage(Throwable cause, java.util.Locale locale) {
        String message;
        if(cause instanceof AppianException) {
            message = ((AppianException)cause).getLocalizedMessage(locale);
        } else if (cause instanceof AppianRuntimeException) {
            message = ((AppianRuntimeException)cause).getLocalizedMessage(locale);
        } else {
            // Non-Appian throwables give their plain, non-localized message, which may be null.
            message = cause.getMessage();
        }
        return message;
    }
    
    /**
     * Returns cause exception or passed in exception.
     */
    private static Throwable getCause(Throwable t) {
        // Unwraps only one ExpressionRuntimeException layer with a non-null cause; any other
        // throwable is returned unchanged.
        if (t instanceof ExpressionRuntimeException && t.getCause()!=null) {
            return t.getCause();
        } else {
            return  t;
        }
    }

}
