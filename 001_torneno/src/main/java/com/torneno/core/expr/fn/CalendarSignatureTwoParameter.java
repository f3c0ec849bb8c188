/*
 * Chooses among three alternate signatures by whether each of the first two arguments has a date
 * type. It falls back to this signature when neither has one or when fewer than two arguments are
 * given. setAlternateSignatures must run before setDefaultParameters or a dispatching eval, as
 * both use all three fields. Date types come from CalendarSignatureOneParameter.DATE_TYPES, which
 * stays empty until that class has been constructed at least once.
 */
package com.torneno.core.expr.fn;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

public abstract class CalendarSignatureTwoParameter extends PublicSignature {
  
  /** 
   * Dispatches to the date/date, date/timestamp or timestamp/date signature
   * based on the types of the first two arguments; otherwise this signature is used.
   */
  
  private PublicSignature dateDateSignature;
  private PublicSignature dateTimestampSignature;
  private PublicSignature timestampDateSignature;

  public CalendarSignatureTwoParameter(Type returnType, Type... t) {
    super(returnType, t);
  }

  public void setAlternateSignatures(PublicSignature dateDate, PublicSignature dateTimestamp, PublicSignature timestampDate) {
    this.dateDateSignature = dateDate;
    this.dateTimestampSignature = dateTimestamp;
    this.timestampDateSignature = timestampDate;
  }

  @Override
  public void setDefaultParameters(Value... v) {
    // Every alternate receives the same defaults, so missing arguments are filled the same way
    // whichever path is chosen.
    super.setDefaultParameters(v);
    this.dateDateSignature.setDefaultParameters(v);
    this.dateTimestampSignature.setDefaultParameters(v);
    this.timestampDateSignature.setDefaultParameters(v);
  }
  
  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
    // Examples: (date, date) goes to dateDate; (date, other) goes to dateTimestamp; (other, date)
    // goes to timestampDate; (other, other) falls through. Each alternate receives a null
    // EvalPath.
    if (value.length > 1) { 
      boolean first_is_date = CalendarSignatureOneParameter.DATE_TYPES.contains(value[0].getType());
      boolean second_is_date = CalendarSignatureOneParameter.DATE_TYPES.contains(value[1].getType());
  
      if (first_is_date && second_is_date) {
        return this.dateDateSignature.eval(null, value, context);
      } else if (first_is_date) {
        return this.dateTimestampSignature.eval(null, value, context);
      } else if (second_is_date) {
        return this.timestampDateSignature.eval(null, value, context);
      }
    }
    
    return super.eval(evalPath, value, context);
  }

  protected abstract Value op(Value[] params, AppianScriptContext context) throws ScriptException;

  /**
   * The scalar flags are dropped, so subclasses implement only the two-argument op.
   */
  @Override
  protected Value op(boolean[] scalar, Value[] params, AppianScriptContext context) throws ScriptException {
    return op(params, context);
  }

}
