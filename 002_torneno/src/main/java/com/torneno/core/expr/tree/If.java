/*
 * Evaluates the if function from unevaluated argument trees, so a branch is evaluated only when it
 * is selected. eval0 wraps evalInner in function timing. evalInner puts keyword arguments into
 * condition, valueIfTrue, valueIfFalse order, checks the argument count and evaluates the
 * condition. A list condition with exactly three arguments builds a list element by element from
 * both branch values. A scalar condition walks condition/value pairs and falls back to the last
 * argument.
 */
package com.torneno.core.expr.tree;

import com.torneno.common.AList;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.exceptions.ParseTreeException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.sail.ReevaluationMetrics;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

import java.lang.reflect.Array;

/**
 * If function.
 *
 * if (condition, value if true, value if false) e.g. if (10 > 1, 2 + 2, "error") ==> 4
 *
 */
public final class If extends SpecialFunction implements SupportsProjection {

  public static final String FN_NAME = "if";
  public static final Id FN_ID = new Id(Domain.FN, FN_NAME);

  /**
   * The position of each name is the slot evalInner moves that keyword's argument to: condition to
   * 0, valueIfTrue to 1 and valueIfFalse to 2.
   */
  private static final String[] KEYWORDS = new String[] {"condition", "valueIfTrue", "valueIfFalse"};

  @Override
  public String[] getKeywords() {
    return KEYWORDS;
  }

  public If() {
    this(null, null, new TokenText("if"), FN_ID, Args.newInstance(FN_NAME));
  }

  public If(final TokenText source, final Id id, final Args args) {
    this(null, null, source, id, args);
  }

  private If(final EvalPath lexicalEvalPath, final AppianScriptContext lexicalContext, final TokenText source, final Id id, final Args args) {
    super(lexicalEvalPath, lexicalContext, source, id, args);
  }

  /**
   * Returns a copy bound to the given lexical path and context that shares this node's source, id
   * and args.
   */
  @Override
  protected If defer0(final EvalPath lexicalEvalPath, final AppianScriptContext lexicalContext) {
    return new If(lexicalEvalPath, lexicalContext, source, id, args);
  }

  @Override
  public Value eval0(final EvalPath evalPath, final AppianScriptContext context, final Tree[] body)
      throws ScriptException {
    // The stop call sits in a finally block, so the timer is stopped even when a branch throws.
    ReevaluationMetrics.start(ReevaluationMetrics.Kind.FUNCTION, FN_NAME);
    try {
      return evalInner(context, body, evalPath);
    } finally {
      ReevaluationMetrics.stop(ReevaluationMetrics.Kind.FUNCTION, FN_NAME);
    }
  }

  private Value evalInner(final AppianScriptContext context, Tree[] body, final EvalPath evalPath) throws ScriptException {
    // Placing keyword arguments in the correct order
    if (this.keywords != null) {
      final String[] expectKeywords = getKeywords();
      if (expectKeywords != null) {
        final Tree[] reorder = new Tree[expectKeywords.length];

        for (int i = 0; i < expectKeywords.length; i++) {
          final String expect = expectKeywords[i];
          int j = 0;
          for (; j < this.keywords.length; j++) {
            if (this.keywords[j].equals(expect)) {
              reorder[i] = body[j];
              break;
            }
          }
          if (j == this.keywords.length) { // Optional keywords
            final Literal lit = new Literal(new TokenText("null"), Type.NULL.valueOf(null));
            reorder[i] = lit;
          }
        }
        body = reorder;
      }
    }
    final int length = body.length;
    // At least three arguments and an odd count are required, because pairs of condition and value
    // end in one default. Five arguments read as cond1, val1, cond2, val2, default.
    if (length < 3) {
      throw new ParseTreeException("Invalid number of parameters, function 'if' a minimum of 3 parameters (condition,true,false), passed " + length + ".").inSpan(this).inFunction(new Id("if"));
    }
    if ((length & 1) != 1) {
      throw new ParseTreeException("Invalid number of parameters, function 'if' requires an odd number of parameters, passed " + length + ".").inSpan(this).inFunction(new Id("if"));
    }
    Tree condTree = body[0];
    Value cond;
    ReevaluationMetrics.startParam(0 , null);
    try {
      // Only the condition is evaluated here, at position 0. It is dereferenced before its type is
      // inspected.
      cond = condTree.eval(evalPath.addPosition(0), context).dereference();
    } finally {
      ReevaluationMetrics.stopParam(0 , null);
    }
    Integer[] condValue = null;
    boolean isListType = false;
    // A condition whose type raises InvalidTypeException is treated as a scalar.
    try {
      isListType = cond.getType().isListType();
    } catch (final InvalidTypeException e) {
      // ignore
    }
    // Cast any children to the same type as this expression
    final Type outputType = getCastType();
    if (length == 3 && isListType) {
      try {
        final Session session = context.getSession();
        // The condition is cast to boolean storage. An empty list returns an empty variant list
        // without evaluating either branch.
        condValue = Type.LIST_OF_BOOLEAN.castStorage(cond, session);
        final int cvl = condValue.length;
        if (cvl == 0) {
          return Type.LIST_OF_VARIANT.valueOf(new Variant[] {});
        }
        final Tree trueTree = body[1];
        final Tree falseTree = body[2];
        final AList<Integer> whereTrue = new AList<Integer>();
        final AList<Integer> whereFalse = new AList<Integer>();
        // Null, 0 and Integer.MIN_VALUE count as false and anything else counts as true. Condition
        // [1,0,null,1] gives whereTrue [0,3] and whereFalse [1,2].
        for (int i = 0; i < cvl; i++) {
          final Integer cv = condValue[i];
          if (cv == null || cv == 0 || cv == Integer.MIN_VALUE) {
            whereFalse.add(i);
          } else {
            whereTrue.add(i);
          }
        }
        final boolean anyTrue = whereTrue.size() > 0;
        final boolean anyFalse = whereFalse.size() > 0;
        Value trueValue = null;
        Value falseValue = null;
        final Value defaultValue = Type.LIST_OF_VARIANT.valueOf(new Variant[] {});
        // A branch is evaluated only if some element selects it. Otherwise it becomes an empty
        // variant list.
        trueValue = anyTrue ?  trueTree.eval(evalPath.addPosition(1), context).dereference(): defaultValue;
        falseValue = anyFalse ?  falseTree.eval(evalPath.addPosition(2), context).dereference(): defaultValue;
        // Scalar branch results are cast to a list of their own type, so the code below can treat
        // both branches as arrays.
        if (!trueValue.getType().isListType()) {
          final Type listType = trueValue.getType().listOf();
          trueValue = listType.cast(trueValue, context.getSession());
        }
        if (!falseValue.getType().isListType()) {
          final Type listType = falseValue.getType().listOf();
          falseValue = listType.cast(falseValue, context.getSession());
        }
        Object tv = trueValue.getValue();
        Object fv = falseValue.getValue();
        final int ct = whereTrue.size();
        final int cf = whereFalse.size();
        int trueLength = tv == null ? 1 : Array.getLength(tv);
        int falseLength = fv == null ? 1 : Array.getLength(fv);
        // The expected shape is one true item per true element and one false item per false
        // element. A branch array at least as long as the condition is read as aligned with it and
        // keeps only its selected positions. For example, condition [1,0,0,1] with false list
        // [a,b,c,d] keeps [b,c]. If the shape still does not match, AList.take sizes each array to
        // its count, and a null array becomes a new array of that count.
        if (cvl != falseLength + trueLength || ct != trueLength || cf != falseLength) {
          if (cvl <= falseLength) { // condition array has no more elements than false array, so only use those elements
            final Object nfv = Array.newInstance(falseValue.getType().typeOf().getStorageClass(), whereFalse.size());
            for (int i = 0; i < whereFalse.size(); i++) {
              final Object item = Array.get(fv, whereFalse.get(i));
              Array.set(nfv, i, item);
            }
            fv = nfv;
            falseLength = whereFalse.size();
            falseValue = falseValue.getType().valueOf(fv);
          }
          if (cvl != falseLength + trueLength || ct != trueLength || cf != falseLength) {
            if (cvl <= trueLength) { // condition array has no more elements than true array, so only use those elements
              final Object ntv = Array.newInstance(trueValue.getType().typeOf().getStorageClass(), whereTrue.size());
              for (int i = 0; i < whereTrue.size(); i++) {
                final Object item = Array.get(tv, whereTrue.get(i));
                Array.set(ntv, i, item);
              }
              tv = ntv;
              trueLength = whereTrue.size();
              trueValue = trueValue.getType().valueOf(tv);
            }
            if (cvl != falseLength + trueLength || ct != trueLength || cf != falseLength) { // condition array has more elements than the arrays
              fv = fv != null ? AList.take(cf, fv) : Array.newInstance(falseValue.getType().typeOf().getStorageClass(), cf);
              falseValue = falseValue.getType().valueOf(fv);
              tv = tv != null ? AList.take(ct, tv) : Array.newInstance(trueValue.getType().typeOf().getStorageClass(), ct);
              trueValue = trueValue.getType().valueOf(tv);
            }
          }
        }
        // Both branches are made external before their types are compared.
        trueValue = trueValue.external(session);
        falseValue = falseValue.external(session);
        Type type = trueValue.getType();
        // When the types differ, element types are compared. If both branches are used,
        // Type.condenseType picks a common type. If only one is used, that branch is cast to a
        // list of its own type and returned directly.
        if (!trueValue.getType().equals(falseValue.getType())) {
          Type tt = trueValue.getType();
          if (tt.isListType()) {
            tt = tt.typeOf();
          }
          Type ft = falseValue.getType();
          if (ft.isListType()) {
            ft = ft.typeOf();
          }
          boolean allOne = false;
          if (anyTrue && anyFalse) {
            type = Type.condenseType(tt, ft);
          } else if (anyTrue) {
            type = tt;
            allOne = true;
          } else if (anyFalse) {
            type = ft;
            allOne = true;
          } else {
            throw new ParseTreeException("if condition was neither true nor false").inSpan(this).inFunction(new Id("if"));
          }
          if (!type.isListType()) {
            type = type.listOf();
          }
          if (allOne) {
            if (anyTrue) {
              return type.cast(trueValue, session);
            }
            return type.cast(falseValue, session);
          }
          tv = type.castStorage(trueValue, session);
          fv = type.castStorage(falseValue, session);
        } else {
          tv = trueValue.getValue();
          fv = falseValue.getValue();
        }
        // The result has one slot per condition element. Each slot takes the next item from its
        // branch array. The index wraps modulo the array length, so a shorter array repeats. A
        // null or empty branch array puts null in the slot.
        final Object target = type.typeOf().newArray(cvl);
        int tvIndex = 0;
        int fvIndex = 0;
        int tvSize = (tv != null) ? Array.getLength(tv) : 1;
        int fvSize = (fv != null) ? Array.getLength(fv) : 1;
        for (int i = 0; i < cvl; i++) {
          final Integer cv = condValue[i];
          if (cv == null || cv == 0 || cv == Integer.MIN_VALUE) {
            if (fvSize > 0 && fv != null) {
              Object item = Array.get(fv, fvIndex);
              fvIndex = (fvIndex + 1) % fvSize;
              Array.set(target, i, item);
            } else {
              Array.set(target, i, null);
            }
          } else {
            if (tvSize > 0 && tv != null) {
              Object item = Array.get(tv, tvIndex);
              tvIndex = (tvIndex + 1) % tvSize;
              Array.set(target, i, item);
            } else {
              Array.set(target, i, null);
            }
          }
        }
        return type.valueOf(target);
      } catch (final InvalidTypeException e) {
        throw new ParseTreeException(e).inSpan(this).inFunction(new Id("if"));
      }
    } else if (isListType) {
      // Element-wise selection is defined only for the three-argument form.
      throw new ParseTreeException("List condition not supported with more than three parameters.").inSpan(this).inFunction(new Id("if"));
    } else {
      // i indexes the current condition. A true condition evaluates body[i+1]. Otherwise i moves
      // on by 2, and once it reaches length - 1 the last argument is the default. With five
      // arguments and both conditions false, body[0] and body[2] are tested and body[4] is
      // returned.
      int i = 0;
      while (true) {
        if (cond.booleanValue()) {
          final Tree trueTree = body[i + 1];
            // The chosen branch is given this node's cast type before it is evaluated, so its
            // result follows the type this if was cast to.
            trueTree.setCastType(outputType);
            // start timer
            ReevaluationMetrics.start(ReevaluationMetrics.Kind.BODY);
            try {
              return trueTree.eval(evalPath.addPosition(i + 1), context);
            } finally {
              // stop timer
              ReevaluationMetrics.stop(ReevaluationMetrics.Kind.BODY);
            }
        }
        if ((i += 2) >= length - 1) { // Moved past false path
          break;
        }
        ReevaluationMetrics.startParam(i , null);
        try {
          cond = body[i].eval(evalPath.addPosition(i), context);
        } finally {
          ReevaluationMetrics.stopParam(i , null);
        }
      }
      final Tree falseTree = body[length - 1];
      falseTree.setCastType(outputType);
      // start timer
      ReevaluationMetrics.start(ReevaluationMetrics.Kind.BODY);
      try {
        return falseTree.eval(evalPath.addPosition(length - 1), context);
      } finally {
        // stop timer
        ReevaluationMetrics.stop(ReevaluationMetrics.Kind.BODY);
      }
    }
  }

  /**
   * Evaluating every argument up front would defeat branch selection, so this overload only
   * reports an error.
   */
  @Override
  public Value eval(final EvalPath evalPath, final AppianScriptContext context, final Value[] body) {
    // This version never gets called because eval0 is overridden
    throw new ParseTreeException("Cannot evaluate the 'if' function with pre-evaluated parameters").inSpan(this).inFunction(new Id("if"));
  }
}
