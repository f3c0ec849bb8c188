/*
 * Base for functions that take one component out of a date. Called with no arguments, eval returns
 * a fixed unit value and analyze describes that same value. Otherwise the uniform machinery maps
 * each integer date through Cast.toJavaDate to op(Date), which subclasses override.
 */
package com.torneno.core.expr.fn;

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

public abstract class ExtractDate extends PublicUniformFunction<Integer,Integer> {
  /**
   * These units are all fractions or multiples of a day, the scale on which a date offset is applied.
   * Compare a unit only with the scale it is used on.
   */
  public static final double UNIT_SECOND = 1.1574074074074073e-05d;
  public static final double UNIT_MILLISECOND = 1d / (24d * 60d * 60d * 1000d);
  public static final double UNIT_MINUTE = 1d / (24d * 60d);
  public static final double UNIT_HOUR = 1d / 24d;
  public static final double UNIT_DAY = 1d;
  public static final double UNIT_WEEK = 7d;
  /**
   * Month and year are whole counts of months, with a year worth 12, on a separate scale from the
   * day-based doubles above.
   */
  public static final int UNIT_MONTH = 1;
  public static final int UNIT_YEAR = 12;
  protected static final int HALF_SECOND_ROUNDING = 500; //.5 seconds, in milliseconds

  protected Value unitValue;

  public ExtractDate(Value unitValue) {
    super(true, Type.DATE, Type.LIST_OF_DATE, Type.INTEGER, Type.LIST_OF_INTEGER);
    this.unitValue = unitValue;
  }
    
  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
    // A null or empty argument array returns the unit value instead of running as a uniform
    // function over DATE or LIST_OF_DATE.
    if (value != null && value.length != 0) {
      return super.eval(evalPath, value, context);
    }

    return unitValue;
  }
  
  @Override
  public Integer op(final Integer idate) {
    // A null date gives a null result without reaching op(Date).
    if (idate == null) {
      return null;
    }
    
    Date date = Cast.toJavaDate(idate);
        
    return op (date);   
  }
  
  public Integer op(Date date) {
    return null;
  }

  @Override
  public Structure analyze(StructureBindings bindings, String[] keywords, Structure... body) throws ScriptException {
    // Mirrors eval: with no arguments the structure is the constant unit value.
    if(body.length == 0) {
      return new StructureValue(unitValue);
    }
    return super.analyze(bindings, keywords, body);
  }
}
