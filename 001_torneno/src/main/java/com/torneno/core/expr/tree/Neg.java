/*
 * Unary minus node: at evaluation it negates its single operand's value, and during static
 * analysis it negates known values or passes a known type through. Rendering and token output put
 * the operator's source text ahead of the operand. It supports Integer, Double and BigNumber
 * scalars and arrays of them; any other value raises ParseTreeException from both eval and
 * analyze.
 */
package com.torneno.core.expr.tree;

import com.torneno.core.Structure;
import com.torneno.core.data.BigNumber;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.TokenCollection;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.bind.StructureBindings;
import com.torneno.core.expr.exceptions.ParseTreeException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.structure.StructureType;
import com.torneno.core.structure.StructureValue;
import com.torneno.core.structure.StructureValues;

import java.util.LinkedHashSet;
import java.util.Set;

public final class Neg extends Tree {
  private Neg(Neg copy, Tree[] body) {
    super(copy, body);
  }

  public Neg(TokenText source, Tree i) {
    this(null, null, source, i);
  }

  private Neg(
      EvalPath lexicalEvalPath, AppianScriptContext lexicalContext, TokenText source, Tree i) {
    super(lexicalEvalPath, lexicalContext, source, i);
  }

  protected Neg(Neg copy, Type castType) {
    super(copy, castType);
  }

  @Override
  public Neg withChildren(Tree[] body) {
    return new Neg(this, body);
  }

  @Override
  public Neg withCastType(Type castType) {
    if (sameCastType(castType)) {
      return this;
    }
    return new Neg(this, castType);
  }

  @Override
  protected Neg defer0(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext) {
    // Only the operand is carried over; the lexical path and context come from the caller, where
    // the public constructor passes null for both.
    return new Neg(lexicalEvalPath, lexicalContext, source, getBody()[0]);
  }

  @Override
  public StringBuilder appendBodyString(StringBuilder sb, boolean includeComments) {
    // Output is the operator text directly followed by the operand, so a source text of '-' and an
    // operand 'x' would give '-x'.
    sb.append(getSource().toString(includeComments));
    sb.append(getBody()[0].toString(includeComments));
    return sb;
  }

  @Override
  public void appendBodyTokens(TokenCollection tl, Tree[] body) {
    tl.add(getSource());
    getBody()[0].appendTokens(tl);
  }

  @Override
  protected TokenCollection getAppendedBodyTokens(TokenCollection tl, Tree[] body) {
    // Only tokens attached after the operand's own source token are copied; a null collection
    // means there are none, and nothing is added.
    TokenCollection appended = getBody()[0].getSource().getAppended();
    if (appended != null) {
      tl.addAll(appended);
    }
    return tl;
  }

  @Override
  public Value eval(EvalPath evalPath, AppianScriptContext context, Value[] body) {
    return negate(body[0]);
  }

  public static Value negate(Value value) throws ParseTreeException {
    // Each branch builds its result through the operand's own type, so the value's type is kept;
    // the Integer 5 becomes -5 of the same type.
    if (value.getValue() instanceof Integer) {
      Integer source = (Integer) value.getValue();
      // Unboxed int negation follows Java wrap-around, so Integer.MIN_VALUE negates to itself.
      return value.getType().valueOf(-source);
    } else if (value.getValue() instanceof Double) {
      Double source = (Double) value.getValue();
      return value.getType().valueOf(-source);
    } else if (value.getValue() instanceof BigNumber) {
      BigNumber source = (BigNumber) value.getValue();
      return value.getType().valueOf(source.negate());
    } else if (value.getValue() instanceof Integer[]) {
      Integer[] source = (Integer[]) value.getValue();
      int length = source.length;
      // A new array is filled element by element, which leaves the operand's array untouched; {1,
      // -2} gives {-1, 2}.
      Integer[] result = new Integer[length];
      for (int i = 0; i < length; i++) {
        result[i] = -source[i];
      }
      return value.getType().valueOf((Object) result);
    } else if (value.getValue() instanceof Double[]) {
      Double[] source = (Double[]) value.getValue();
      int length = source.length;
      Double[] result = new Double[length];
      for (int i = 0; i < length; i++) {
        result[i] = -source[i];
      }
      return value.getType().valueOf((Object) result);
    } else if (value.getValue() instanceof BigNumber[]) {
      BigNumber[] source = (BigNumber[]) value.getValue();
      int length = source.length;
      BigNumber[] result = new BigNumber[length];
      for (int i = 0; i < length; i++) {
        result[i] = source[i].negate();
      }
      return value.getType().valueOf((Object) result);
    } else {
      // A null underlying value, or any representation other than the six handled above, ends
      // here, so the operation fails instead of returning a value.
      throw new ParseTreeException(
          "Invalid negation: Cannot negate type " + value.getType().getTypeName());
    }
  }

  @Override
  public Structure analyze(StructureBindings bindings, Structure... body) throws ScriptException {
    // A literal result from analyzeLiteral takes precedence; the shape checks below run only when
    // it returns null.
    Structure result = analyzeLiteral(bindings, body);
    if (result != null) return result;
    if (body[0] instanceof StructureValues) {
      StructureValues structureValues = (StructureValues) body[0];
      Set<Value> values = structureValues.getValues();
      // A LinkedHashSet keeps the negated values in the same order as the known input values.
      Set<Value> results = new LinkedHashSet<Value>();
      for (Value value : values) {
        results.add(negate(value));
      }
      return new StructureValues(results);
    } else if (body[0] instanceof StructureValue) {
      StructureValue structureValue = (StructureValue) body[0];
      return new StructureValue(negate(structureValue.getValue()));
    } else if (body[0] instanceof StructureType) {
      // Negation does not change a value's type here, so a type-only structure is returned
      // unchanged.
      return body[0];
    }
    return Structure.unknown();
  }

  @Override
  public final boolean isLiteral() {
    // The node counts as literal exactly when its operand does.
    return getBody()[0].isLiteral();
  }
}
