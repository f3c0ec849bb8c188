package com.torneno.core.expr.fn;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.EvalState;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.exceptions.FunctionException;
import com.torneno.core.expr.exceptions.ParseTreeException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.tree.Args;
import com.torneno.core.expr.tree.SpecialFactory;
import com.torneno.core.expr.tree.SpecialFunction;

import java.util.HashMap;
import java.util.Map;

/**
 * Sets EvalState for the given keyword arguments, then evaluates the final argument with that state.
 * A null argument value removes the state entry for its keyword.
 */
public final class WithEvalState extends SpecialFunction {
  public static final String FN_NAME = "withEvalState";
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

  /**
   * @return SpecialFactory
   */
  public static SpecialFactory getSpecialFactory() {
    // The factory lets the parser build instances, either empty or from parsed source and
    // arguments.
    return new SpecialFactory() {

      @Override
      public SpecialFunction newInstance() {
        return new WithEvalState();
      }

      @Override
      public SpecialFunction newInstance(TokenText source, Id id, Args body) {
        return new WithEvalState(null, null, source, id, body);
      }
    };
  }

  /**
   * Instantiates a new WithEvalState object.
   */
  public WithEvalState() {
    // Builds an instance with an empty argument list named after the function id.
    this(null, null, new TokenText(FN_ID.getName()), FN_ID, Args.newInstance(FN_ID.getName()));
  }

  /**
   * Instantiates a new WithEvalState object.
   *
   * @param lexicalEvalPath
   * @param lexicalContext
   * @param source
   * @param id
   * @param args
   */
  public WithEvalState(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext, TokenText source, Id id, Args args) {
    super(lexicalEvalPath, lexicalContext, source, id, args);
    // Runs at construction, so a bad keyword layout fails when the tree is built, before
    // evaluation.
    validateArguments();
  }

  /**
   * Instantiates a new WithEvalState object.
   *
   * @param copy
   * @param castType
   */
  protected WithEvalState(SpecialFunction copy, Type castType) {
    super(copy, castType);
  }

  /**
   * Instantiates a new WithEvalState object.
   *
   * @param copy
   * @param body
   */
  private WithEvalState(WithEvalState copy, Tree[] body) {
    super(copy, body);
  }

  @Override
  public WithEvalState withChildren(Tree[] body) {
    return new WithEvalState(this, body);
  }

  @Override
  public Tree withCastType(Type castType) {
    if (sameCastType(castType)) {
      return this;
    }

    return new WithEvalState(this, castType);
  }

  @Override
  protected Value eval(EvalPath evalPath, AppianScriptContext context, Value[] body) throws ScriptException {
    // Evaluation needs the unevaluated argument trees, so it goes through eval0 and this path
    // always throws.
    throw new FunctionException("WithEvalState cannot be invoked directly");
  }

  @Override
  protected Tree defer0(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext) {
    // Captures the lexical path and context with the same source, id and arguments; construction
    // repeats the argument checks.
    return new WithEvalState(lexicalEvalPath, lexicalContext, source, id, args);
  }

  @Override
  public <T> Value<T> eval0(EvalPath evalPath, AppianScriptContext context, Tree[] body) throws ScriptException {
    // With no arguments the result is a null value and no state changes.
    if (body.length == 0) {
      return Type.NULL.nullValue();
    }
    EvalPath newEvalPath = addStateToEvalPath(evalPath, context, body);

    // Only the last argument's value is returned; the state change applies only to it and whatever
    // it evaluates.
    return body[body.length - 1].eval(newEvalPath, context);
  }

  /**
   * A lone unnamed argument is allowed. With more arguments, every non-final one needs a non-empty
   * unique keyword and the final one must have none.
   */
  private void validateArguments() {
    final Tree[] body = args.getBody();
    if (body == null || body.length == 0) {
      return;
    }
    final int last = body.length - 1;
    // No keywords at all is allowed only when there is one argument.
    if (keywords == null) {
      if (last == 0) {
        return;
      }
      throw new ParseTreeException("withEvalState non-final arguments must have keywords");
    }
    if (keywords[last] != null) {
      throw new ParseTreeException("withEvalState final argument may not have a keyword");
    }

    if (last == 0) {
      return;
    }
    // Maps each keyword to its first index for the duplicate message; for example, keywords a, b,
    // a give "argument 2 duplicates argument 0".
    Map<String, Integer> seen = new HashMap<>();
    for (int i = 0; i < last; i++) {
      String keyword = keywords[i];
      if (keyword == null || keyword.isEmpty()) {
        throw new ParseTreeException("withEvalState argument " + i + " must have a keyword");
      }
      if (seen.containsKey(keyword)) {
        throw new ParseTreeException("withEvalState argument " + i + " duplicates argument " + seen.get(keyword));
      }
      seen.put(keyword, i);
    }
  }

  private EvalPath addStateToEvalPath(EvalPath evalPath, AppianScriptContext context, Tree[] body) throws ScriptException {
    // With one argument there are no state entries, so the caller's path is used as is.
    if (body.length < 2) {
      return evalPath;
    }
    int last = body.length - 1;
    Value<?>[] values = new Value<?>[last];
    // All state values are evaluated first, each at its own position under the unchanged path, so
    // none of them sees another's new state.
    for (int i = 0; i < last; i++) {
      values[i] = body[i].eval(evalPath.addPosition(i), context);
    }
    // Applied in argument order; a null value removes the key instead of storing a null.
    return evalPath.modifyEvalState(map -> {
      for (int i = 0; i < last; i++) {
        EvalState.Key<Value<?>> key = EvalState.generateNameKey(keywords[i]);
        Value<?> value = values[i];
        if (value.isNull()) {
          map.remove(key);
        } else {
          map.put(key, value);
        }
      }
    });
  }
}
