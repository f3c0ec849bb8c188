package com.torneno.core.expr.fn;

import com.torneno.core.Constants;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

/**
 * Allows defining a standard timestamp calendar function.  Allows for defining behavior when
 * calling the calendar function with both timestamps and dates, by delegating to alternate
 * signatures for date/date, date/timestamp and timestamp/date inputs.
 */
public abstract class CalendarSignatureTwoParameter extends Signature implements Constants {
  private Signature dateDateSignature;
  private Signature dateTimestampSignature;
  private Signature timestampDateSignature;

  public CalendarSignatureTwoParameter(Type result, Type... sig) {
    super(result, sig);
  }
  
  public void setAlternateSignatures(Signature ddSignature, Signature dtSignature, Signature tdSignature) {
    dateDateSignature = ddSignature;
    dateTimestampSignature = dtSignature;
    timestampDateSignature = tdSignature;
  }

  @Override
  public void setDefaultParameters(final Value... defaults) {
    super.setDefaultParameters(defaults);
    // All three alternates must be set through setAlternateSignatures first, or this throws
    // NullPointerException.
    dateDateSignature.setDefaultParameters(defaults);
    dateTimestampSignature.setDefaultParameters(defaults);
    timestampDateSignature.setDefaultParameters(defaults);
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
    // Use alternate signature for Date/Timestamp pairs
    if (value.length > 1) {
      boolean firstDate = CalendarSignatureOneParameter.DATE_TYPES.contains(value[0].getType());
      boolean secondDate = CalendarSignatureOneParameter.DATE_TYPES.contains(value[1].getType());
      
      // DATE_TYPES is filled only once a CalendarSignatureOneParameter has been constructed. Two
      // non-date arguments fall through to this signature.
      if (firstDate & secondDate) {
        return dateDateSignature.eval(null, value, context);
      } else if (firstDate && !secondDate){
        return dateTimestampSignature.eval(null, value, context);
      } else if (!firstDate && secondDate){
        return timestampDateSignature.eval(null, value, context);
      }
    }

    // Use the default signature for all other types.
    return super.eval(evalPath, value, context);
  }

  @Override
  protected Value op(boolean[] scalar, Value[] params, AppianScriptContext context) throws ScriptException {
    // The scalar flags are dropped, so subclasses implement only the two-argument op.
    return op(params, context);
  }

  protected abstract Value op(Value[] params, AppianScriptContext context) throws ScriptException;

}
