/*
 * Implements unary minus as an expression tree node with one operand. It prints and tokenizes as
 * the operator token followed by that operand. At evaluation, negate flips the sign of an integer,
 * double or rational value, or of each element of an array of those, and keeps the operand's type.
 * analyze applies the same negation during static analysis to known values and passes bare types
 * through unchanged.
 */
package com.torneno.core.expr.tree;

import com.torneno.core.Structure;
import com.torneno.core.data.BigRational;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.TokenList;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.bind.StructureBindings;
import com.torneno.core.expr.exceptions.ParseTreeException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.structure.StructureType;
import com.torneno.core.structure.StructureValue;
import com.torneno.core.structure.StructureValues;

import java.util.LinkedHashSet;
import java.util.Set;

public final class Neg extends Tree {

  public Neg(TokenText source, Tree operand) {
    this(null, null, source, operand);
  }

  private Neg(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext, TokenText source, Tree operand) {
    super(lexicalEvalPath, lexicalContext, source, operand);
  }

  protected Neg defer0(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext) {
    return new Neg(lexicalEvalPath, lexicalContext, this.source, getBody()[0]);
  }

  /**
   * The operator token comes first and the operand second, so a minus token and an operand x print
   * as "-x".
   */
  public StringBuilder appendBodyString(StringBuilder sb, boolean includeComments) {
    sb.append(getSource().toString(includeComments));
    sb.append(getBody()[0].toString(includeComments));
    return sb;
  }

  public void appendBodyTokens(TokenList tl, Tree[] body) {
    tl.add(getSource());
    getBody()[0].appendTokens(tl);
  }

  /**
   * Because the operand is the last thing printed, any tokens attached after the operand's source
   * belong after the whole negation and are carried up here.
   */
  protected TokenList getAppendedBodyTokens(TokenList tl, Tree[] body) {
    //Neg is not valid unless its child is the last token.
    final TokenList appended = getBody()[0].getSource().getAppended();
    if (appended != null) {
      tl.addAll(appended);
    }
    return tl;
  }

  public Value eval(EvalPath evalPath, AppianScriptContext context, Value[] body) {
    return negate(body[0]);
  }

  /**
   * The result is always built with the input's own type through valueOf, so an integer stays an
   * integer and an integer array stays an integer array. For example, [1, -2] becomes [-1, 2].
   */
  public static Value negate(Value value) throws ParseTreeException {
    if (value.getValue() instanceof Integer) {
      Integer source = ((Integer) value.getValue());
      return value.getType().valueOf(Integer.valueOf(-source.intValue()));
    } else if (value.getValue() instanceof Double) {
      Double source = ((Double) value.getValue());
      return value.getType().valueOf(Double.valueOf(-source.doubleValue()));
    } else if (value.getValue() instanceof BigRational) {
      BigRational source = ((BigRational) value.getValue());
      return value.getType().valueOf(source.negate());
    } else if (value.getValue() instanceof Integer[]) {
      // Each array branch builds a new array of the same length and leaves the input array
      // unchanged.
      Integer[] source = (Integer[]) ((Integer[]) value.getValue());
      int length = source.length;
      Integer[] result = new Integer[length];
      for (int i = 0; i < length; i++) {
        result[i] = Integer.valueOf(-source[i].intValue());
      }
      return value.getType().valueOf(result);
    } else if (value.getValue() instanceof Double[]) {
      Double[] source = (Double[]) ((Double[]) value.getValue());
      int length = source.length;
      Double[] result = new Double[length];
      for (int i = 0; i < length; i++) {
        result[i] = Double.valueOf(-source[i].doubleValue());
      }
      return value.getType().valueOf(result);
    } else if (value.getValue() instanceof BigRational[]) {
      BigRational[] source = (BigRational[]) ((BigRational[]) value.getValue());
      int length = source.length;
      BigRational[] result = new BigRational[length];
      for (int i = 0; i < length; i++) {
        result[i] = source[i].negate();
      }
      return value.getType().valueOf(result);
    } else {
      // Any other runtime value, such as text, cannot be negated and is reported with its type
      // name.
      throw new ParseTreeException("Invalid negation: Cannot negate type " + 
                  value.getType().getTypeName());
    }
  }

  /**
   * Static counterpart of eval: literal operands are handled first by analyzeLiteral, and only a
   * null result falls through to the structure cases below.
   */
  public Structure analyze(StructureBindings bindings, Structure... body) throws ScriptException {
    Structure result = analyzeLiteral(bindings, body);
    if (result != null) {
      return result;
    }

    else if (body[0] instanceof StructureValues) {
      StructureValues structureValues = (StructureValues) body[0];
      Set<Value> values = structureValues.getValues();

      // A LinkedHashSet keeps the negated values in the same order as the possible input values.
      Set<Value> results = new LinkedHashSet<Value>();
      for (Value value : values) {
        results.add(Neg.negate(value));
      }
      
      return new StructureValues(results);
    }

    else if (body[0] instanceof StructureValue) {
      StructureValue structureValue = (StructureValue) body[0];

      return new StructureValue(Neg.negate(structureValue.getValue()));
    }

    else if (body[0] instanceof StructureType) {
      // negate never changes a value's type, so a structure known only by its type keeps that type
      // after negation.
      return body[0];
    }

    else {
      return Structure.unknown();
    }
  }
}
