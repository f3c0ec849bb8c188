/*
 * Evaluates its last argument to a Tree and runs that tree with extra variables supplied by the
 * preceding keyword arguments. Bindings are evaluated first in the caller's context. The target is
 * then evaluated, and a non-Tree result is returned unchanged. Otherwise the tree runs in a new
 * context that holds the bindings and has the tree's own lexical context as parent, and the result
 * is cast to the tree's cast type. Subclasses change the argument count and binding source through
 * checkBody and getBindings. The overload taking pre-evaluated Values always throws.
 */
package com.torneno.core.expr.tree;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.AppianScriptContextBuilder;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.bind.AppianBindings;
import com.torneno.core.expr.exceptions.ParameterCountException;
import com.torneno.core.expr.exceptions.ParseTreeException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.rule.Rule;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.util.LinkedHashSet;
import java.util.Set;

public class Eval extends SpecialFunction {
  public static final String FN_NAME = "eval";
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

  public Eval() {
    this(new TokenText("eval"), FN_ID, Args.newInstance("eval"));
  }

  public Eval(TokenText source, Id id, Args args) {
    this(null, null, source, id, args);
  }

  private Eval(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext, TokenText source, Id id, Args args) {
    super(lexicalEvalPath, lexicalContext, source, id, args);
  }

  @Override
  protected Eval defer0(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext) {
    // The copy keeps id and args, so the deferred call resolves the same arguments.
    return new Eval(lexicalEvalPath, lexicalContext, source, id, args);
  }

  @Override
  public final Value eval0(EvalPath evalPath, AppianScriptContext context, Tree[] body) throws ScriptException {
    // Runs before any argument is evaluated; by default it accepts one argument up to
    // Integer.MAX_VALUE.
    checkBody(body);
    // Bindings use the caller's context, not the one built below, so one binding expression cannot
    // see another.
    AppianBindings bindings = getBindings(evalPath, context, body);

    // eval the tree; ensure it is a Tree
    int expressionIndex = body.length - 1;
    Value bodyValue = body[expressionIndex].eval(evalPath.addKeyword("eval"), context);
    // A non-Tree target is returned as-is: eval applied to a value of 5 yields that 5.
    Value target = bodyValue.dereference().getRuntimeValue();
    if (!Type.TREE.equals(target.getType())) {
      return target;
    }
    Tree tree = (Tree) target.getValue();

    // execute the tree within the provided context; decorate that context with any bindings and variables
    AppianScriptContext lexicalContext = tree.getLexicalContext();
    EvalPath lexicalEvalPath = tree.getLexicalEvalPath();

    // The parent is the tree's lexical context, not the caller's context, so the tree sees the
    // bindings plus the variables from where it was defined.
    AppianScriptContext effectiveContext = AppianScriptContextBuilder.init().bindings(bindings).parent(lexicalContext).build();
    // Appending the tree's lexical path keeps evaluation paths of the tree's nodes distinct from
    // the caller's.
    Value result = tree.eval(evalPath.addEvalPath(lexicalEvalPath), effectiveContext);
    return Rule.castRuleParameter(tree.getCastType(), effectiveContext, result, true);
  }

  protected void checkBody(Tree[] body) {
    // At least the tree argument is required; any number of bindings may precede it.
    ParameterCountException.checkBackwardsCompatible(body, 1, Integer.MAX_VALUE);
  }

  protected AppianBindings getBindings(EvalPath evalPath, AppianScriptContext context, Tree[] body) throws ScriptException {
    AppianBindings bindings = new AppianBindings();
    Id[] bindingIds = getKeywords(body);
    for (int i = 0; i < bindingIds.length; i++) {
      try {
        Id bindingId = bindingIds[i];
        // Each binding value is evaluated under its own keyword on the eval path.
        Value bindingValue = body[i].eval(evalPath.addKeyword(bindingId.getKey()), context);
        bindings.put(bindingId, bindingValue);
      } catch (ExpressionRuntimeException e) {
        // Argument positions in errors are 1-based, so the first binding reports as 1.
        throw e.inSpan(this).inTree(this, i + 1);
      }
    }
    return bindings;
  }

  private Id[] getKeywords(Tree[] body) {
    // Every argument except the last is a binding; the last one must be the tree.
    int length = body.length - 1;
    // A keyword on the tree argument would make it a local variable definition rather than a Tree,
    // so it is rejected.
    if (keywords != null && keywords[length] != null) {
      String badKeyword = keywords[length];
      throw new ParseTreeException("eval expects a Tree variable, not a definition of local variable '" + badKeyword + "'.").inSpan(this).inFunction(new Id(FN_NAME));
    }
    Set<Id> keywordIds = new LinkedHashSet<>();
    for (int i = 0; i < length; ++i) {
      // A positional argument has no keyword and becomes null, which fails the domain check just
      // below.
      Id id = keywords != null && i < keywords.length ? new Id(keywords[i]) : null;
      if (id == null || id.isDefaultDomain()) {
        throw new ParseTreeException("Cannot define variable without domain").inSpan(this).inFunction(new Id(FN_NAME));
      }
      // Insertion order is kept, so the returned ids line up with body indices in getBindings.
      if (!keywordIds.add(id)) {
        throw new ExpressionRuntimeException(ErrorCode.KEYWORD_DUPLICATE_LOCAL, id).inSpan(this).inFunction(new Id(FN_NAME));
      }
    }
    return keywordIds.toArray(new Id[length]);
  }

  @Override
  public boolean supportsReferences() {
    // Reports that eval supports references.
    return true;
  }

  @Override
  public Value eval(EvalPath evalPath, AppianScriptContext context, Value[] body) throws ScriptException {
    // Arguments must reach eval as trees, so the Value[] path cannot run it.
    throw new ParseTreeException("Cannot evaluate the 'eval' function with pre-evaluated parameters");
  }

}
