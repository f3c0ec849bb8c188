/*
 * Builds a keyword value from a literal, non-blank string. The factory's newInstance that takes
 * source and args validates the body before construction, so eval can cast the single runtime
 * value straight to String. withChildren and defer0 return new instances rather than changing this
 * one, and withCastType does the same unless the cast type is unchanged.
 */
package com.torneno.core.expr.fn.info;

import com.torneno.core.data.KeywordData;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.exceptions.ParseException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.string.Strings;
import com.torneno.core.expr.tree.Args;
import com.torneno.core.expr.tree.Literal;
import com.torneno.core.expr.tree.SpecialFactory;
import com.torneno.core.expr.tree.SpecialFunction;

public final class Keyword extends SpecialFunction {

  public final static String FN_NAME = "keyword";
  
  public final static Id FN_ID = new Id(Domain.SYS, FN_NAME);

  /**
   * The no-argument newInstance skips validation; only the one built from source and args runs
   * assertValidUsage.
   */
  public static SpecialFactory getSpecialFactory() {
    return new SpecialFactory() {
      @Override
      public SpecialFunction newInstance() {
        return new Keyword();
      }

      @Override
      public SpecialFunction newInstance(TokenText source, Id id, Args args) {
        assertValidUsage(args.getBody());
        return new Keyword(null, null, source, id, args);
      }
    };
  }
  
  public Keyword() {
    // Builds an instance with no lexical path or context, using token text and args made from the
    // function name.
    this(null, null, new TokenText(FN_ID.getName()), FN_ID, Args.newInstance(FN_ID.getName()));
  }
  
  Keyword(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext, TokenText source, Id id, Args args) {
    super(lexicalEvalPath, lexicalContext, source, id, args);
  }  
  
  /** Constructor to inject the cast */
  Keyword(SpecialFunction copy, Type castType) {
    super(copy, castType);
  }

  /** COW constructor */
  private Keyword(Keyword copy, Tree[] body) {
    super(copy, body);
  }

  @Override
  public Keyword withChildren(Tree[] body) {
    return new Keyword(this, body);
  }

  @Override
  protected Value eval(EvalPath evalPath, AppianScriptContext ctx, Value[] body) {
    Value value = body[0].getRuntimeValue();
    // The cast holds only because assertValidUsage accepted a string literal when the expression
    // was parsed.
    KeywordData keyword = new KeywordData((String) value.getValue());
    return Type.KEYWORD.valueOf(keyword);
  }

  @Override
  protected Tree defer0(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext) {
    return new Keyword(lexicalEvalPath, lexicalContext, source, id, args);
  }

  @Override
  public Tree withCastType(Type castType) {
    // Returns the same instance when the cast type is unchanged, which avoids a needless copy.
    if (sameCastType(castType))
      return this;
    return new Keyword(this, castType);
  }
  
  @Override
  public boolean supportsKeywords() {
    return false;
  }
  
  @Override
  public boolean isLiteral() {
    // Marked as a literal because its argument must itself be a string literal, so the result is
    // fixed once the expression is parsed.
    return true;
  }

  private static void assertValidUsage(Tree[] body) {
    // For example, keyword("a", "b") fails here with "Expected 1 parameter but got 2".
    if (body.length != 1) {
      throw new ParseException("Expected 1 parameter but got " + body.length);
    }
    
    // A non-literal argument, or a literal of any type other than a string, falls through to the
    // final error.
    if (body[0] instanceof Literal) {
      Value value = ((Literal) body[0]).getValue().getRuntimeValue();
      Type type = value.getType();
      if (Type.STRING.equals(type) || Type.CHARSTRING.equals(type )) {
        if (Strings.isBlank((String)value.getValue())) {
          throw new ParseException("Blank keyword not allowed");
        }
        return;
      }
    }

    throw new ParseException(String.format("Can only create a '%s' from a literal string", FN_NAME));
  }
}
