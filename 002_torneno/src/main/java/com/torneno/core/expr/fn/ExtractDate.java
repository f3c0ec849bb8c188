/*
 * Base for functions that read one field from a date, held as an integer, and return an integer,
 * for single values or lists. Called without arguments, it returns the unit value given to its
 * constructor, in both eval and analyze. op converts the integer to a java.util.Date and hands it
 * to op(Date), which subclasses override.
 */
package com.torneno.core.expr.fn;

import com.torneno.core.Constants;
import com.torneno.core.Structure;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.bind.StructureBindings;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.structure.StructureValue;
import com.torneno.core.type.Cast;

import java.util.Date;

/**
 * Base of the meta classes executing some of the date-extraction functions.
 */
public abstract class ExtractDate extends UniformFunction<Integer, Integer> implements Constants {

  /**
   * Milliseconds count 1, a minute 60 * 1000 = 60000 and an hour 3600000, while a day counts 1.0
   * and a week 7.0; UNIT_YEAR = 12 counts a year as twelve months.
   */
  public static final double UNIT_SECOND = 1.1574074074074073e-05;
  public static final double UNIT_MILLISECOND = 1.0;
  public static final double UNIT_MINUTE = 60 * 1000;
  public static final double UNIT_HOUR = 60 * 60 * 1000;

  public static final double UNIT_DAY = 1.0;
  public static final double UNIT_WEEK = 7 * UNIT_DAY;

  public static final int UNIT_MONTH = 1;

  public static final int UNIT_YEAR = 12;

  protected static final int HALF_SECOND_ROUNDING = 500;

  protected Value unitValue;

  /**
   * The four types pair a date input, scalar and list, with an integer result, scalar and list.
   */
  public ExtractDate(Value unitValue) {
    super(true, Type.DATE, Type.LIST_OF_DATE, Type.INTEGER, Type.LIST_OF_INTEGER);
    this.unitValue = unitValue;
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
    // A null or empty argument array skips super.eval and its argument checks entirely.
    if (value != null && value.length != 0) {
      return super.eval(evalPath, value, context);
    } else {
      return unitValue;
    }
  }

  @Override
  public Integer op(Integer idate) {
    // A null date stays null rather than reaching the conversion.
    if (idate == null) {
      return null;
    }

    Date date = Cast.toJavaDate(idate);

    return op(date);
  }

  public Integer op(Date date) {
    // Returns null unless a subclass overrides it with the field extraction.
    return null;
  }

  @Override
  public Structure analyze(StructureBindings bindings, String[] keywords, Structure... body) throws ScriptException {
    // Mirrors eval, so the analysed structure of a zero-argument call is the same unit constant.
    if (body.length == 0) {
      return new StructureValue(unitValue);
    }
    return super.analyze(bindings, keywords, body);
  }

}
