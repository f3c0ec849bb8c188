/*
 * Implements exponentiation as an Arithmetic operator. The combine step rejects an empty-string
 * exponent, then delegates to the shared combine using the POW instruction table. It then widens
 * integer list results to lists of double. The typed op overloads compute the int, double and
 * BigNumber cases.
 */
package com.torneno.core.expr.tree;

import com.torneno.core.data.BigNumber;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.common.Session;

public final class Pow extends Arithmetic {
  
  /* Args */
  
  public Pow(final TokenText source, final Tree x, final Tree y) {
    this(null, null, source, x, y);
  }
  
  private Pow(final EvalPath lexicalEvalPath, final AppianScriptContext lexicalContext, final TokenText source, 
      final Tree x, final Tree y) {
    super(lexicalEvalPath, lexicalContext, source, x, y);
  }
  
  /**
   * Constructor taking only the associated token.
   * @param source Associated TokenText.
   */
  public Pow(final TokenText source) {
    super(source);
  }

  /* Tree pattern methods */
  
  protected Pow(final Pow copy, final Type cast) {
    super(copy, cast);
  }
  
  private Pow(final Pow copy, Tree[] body) {
    super(copy, body);
  }

  @Override
  public Pow withChildren(final Tree[] body) {
    return new Pow(this, body);
  }
  
  @Override
  public Pow withCastType(final Type cast) {
    if (sameCastType(cast)) {
      return this;
    }
    return new Pow(this, cast);
  }
  
  @Override
  protected Pow defer0(final EvalPath lexicalEvalPath, final AppianScriptContext lexicalContext) {
    Tree[] body = getBody();
    return new Pow(lexicalEvalPath, lexicalContext, source, body[0], body[1]);
  }
  
  /* Evaluation methods */

  @Override
  protected OperatorResult combine(final Value x, final Value y, final Session session) throws ScriptException {
    // An empty string exponent is rejected before type evaluation.
    if("".equals(y.getValue())) {
      throw new IllegalArgumentException("Invalid exponent value");
    }
    OperatorResult r = combine(POW, "exponentiate", x, y, session);
    
    // Promote integer list results to lists of double
    Type rType = r.getReturnType();
    // The list case is replaced by one whose types are list of double, with both operands cast to
    // list-of-double storage, so integer lists are not rounded element by element.
    if (rType.isListType() && rType.typeOf().equals(Type.INTEGER)) {
      return new OperatorResult(Type.LIST_OF_DOUBLE, Type.LIST_OF_DOUBLE, 
          Type.LIST_OF_DOUBLE.castStorage(x, session), Type.LIST_OF_DOUBLE.castStorage(y, session));
    }
    return r;
  }

  @Override
  protected Object op(final int x, final int y) {
    // return null if x or y is the null integer value
    if (x == Integer.MIN_VALUE || y == Integer.MIN_VALUE) {
      return null;
    }

    // A zero base with a negative exponent gives 0 here rather than the infinity Math.pow would
    // return.
    if (x == 0 && (y < 0 || y == Integer.MAX_VALUE)) {
      return Integer.valueOf(0);
    }

    // these combinations are undefined
    if (x == -Integer.MAX_VALUE && y == 0 || x <= 1 && y == Integer.MAX_VALUE || x == Integer.MAX_VALUE && y == 0) {
      return null;
    }
    
    double result = Math.pow(x, y);
    // The double result is rounded, then clamped to the range from -Integer.MAX_VALUE to
    // Integer.MAX_VALUE. For example, 2^10 gives 1024, and 2^-1 = 0.5 rounds to 1. 2^40 is clamped
    // to Integer.MAX_VALUE, and (-2)^31 is clamped to -Integer.MAX_VALUE. Integer.MIN_VALUE, which
    // this class treats as the null integer, is therefore never produced.
    long rounded = Math.round(result);
    if (rounded < -Integer.MAX_VALUE) {
      return -Integer.MAX_VALUE;
    } else if (rounded > Integer.MAX_VALUE) {
      return Integer.MAX_VALUE;
    } else {
      return (int) rounded;
    }
  }

  @Override
  protected Object op(final double x, final double y) {
    if (Double.isNaN(x) || Double.isNaN(y)) {
    	return null; // return null if x or y is the null double value
    } else if (x == 0 && y < 0) {
      return 0D;
    }
    return Math.pow(x, y);
  }
  
  @Override
  protected Object op(final BigNumber x, final BigNumber y) {
    // The exponent is reduced to an int through intValue() before pow is called.
    int exp = y.intValue();
    return x.pow(exp);
  }

  /**
   * The table is built once, when the class is initialised, and is read by combine above.
   */
  private static final RelationalOperator.Instruction[][] POW = getArithmeticInstructions();

}
