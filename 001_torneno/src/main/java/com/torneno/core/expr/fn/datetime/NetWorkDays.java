package com.torneno.core.expr.fn.datetime;

import com.torneno.core.Constants;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.PublicSignature;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.Set;

/**
 * networkdays returns the number of working days between two date values, excluding weekends (Sat-Sunday)
 * and an optional list of holiday days.
 *
 * <b>Parameters: </b>
 * <li> <code>startDate</code> is the earlier date of the range. This value can be an <code>d</code> or a
 *           timestamp.
 * <li> <code>endDate</code> is the later date of the range. This value can be an <code>d</code> or a
 *           timestamp.
 * <li> <code>holidays</code> (optional) specifies an integer array of holiday day dates
 *           that fall in the range.
 * <b>Returns:</b> The number of days between the two dates excluding weekends and supplied
 * holidays; negative if the end date is before the start date.
 *
 */

public class NetWorkDays extends PublicSignature {
  public static final String FN_NAME = "networkdays";

  @SuppressWarnings("deprecation")
  public NetWorkDays() {
    super(Type.INTEGER, new Type[]{ Type.DATE, Type.DATE, Type.LIST_OF_DATE}, new boolean[] { false, false, true });
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context)
      throws ScriptException {
    Value[] newValue;
    // Two arguments, a Java null, or a null value in the third slot all become an empty holiday
    // list, so op always receives three parameters.
    if (value.length == 2 || value[2] == null || value[2].isNull())
    {
      // holidays omitted or null then set to empty
      newValue = new Value[] {value[0], value[1], Type.LIST_OF_DATE.valueOf((Integer[]) Type.LIST_OF_DATE.emptyOf())};
    } else {
      newValue = value;
    }
    return super.eval(evalPath, newValue, context);
  }

  @Override
  protected Value op( boolean scalar[], Value[] param, AppianScriptContext context)
      throws ScriptException {
    Integer startDate = (Integer)param[0].getValue();
    Integer endDate = (Integer)param[1].getValue();

    startDate = startDate==null?Constants.INTEGER_NULL_OBJECT:startDate;
    endDate = endDate==null?Constants.INTEGER_NULL_OBJECT:endDate;

    if ( startDate==Constants.INTEGER_NULL || endDate==Constants.INTEGER_NULL ) return Type.INTEGER.valueOf((Integer) null);

    Integer[] holidays = (Integer[])param[2].getValue();

    if ( holidays==null ) {
      holidays = new Integer[0];
    } else {
      // The array is copied so that replacing null entries below leaves the caller's array
      // unchanged.
      holidays = holidays.clone();
    }

    for (int i=0; i< holidays.length; i++) {
      // Null holidays become the integer null marker before they reach WorkDay.isworkday.
      if ( holidays[i]==null ) {
        holidays[i] = Constants.INTEGER_NULL_OBJECT;
      }
    }
    return Type.INTEGER.valueOf( networkdays( startDate, endDate, holidays) );
  }

  public static Integer networkdays(int startDate, int endDate, Integer[] holidays) {
    // The dates are swapped so the loop always walks forward, and the count is negated at the end.
    boolean negative = endDate < startDate;
    if ( negative ) {
      int temp = startDate;
      startDate = endDate;
      endDate = temp;
    }

    // The range includes both ends, so start 10 and end 12 give 3 days to check.
    int difference = Math.abs( 1 + endDate - startDate );
    // Ranges over 1000000 days are rejected instead of being looped over.
    if (difference > 1000000) {
      throw new IllegalArgumentException("Expression evaluation exceeds maximum allowed limits.");
    }

    int count = 0;
    for ( int i = 0; i < difference; i++) {
      // Each day is tested by WorkDay.isworkday against the holiday list.
      if ( WorkDay.isworkday(startDate + i, holidays) ) count += 1;
    }
    return negative ? -count : count;
  }

  @Override
  public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
    return EvaluationEnvironmentType.SUPPORTED_EVERYWHERE;
  }
}
