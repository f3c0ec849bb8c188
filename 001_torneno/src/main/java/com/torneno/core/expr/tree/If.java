package com.torneno.core.expr.tree;

import com.torneno.core.data.Variant;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.exceptions.ParseTreeException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Condense;
import com.torneno.core.expr.portable.PortableArray;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.monitoring.ReevaluationMetrics;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

import java.util.ArrayList;
import java.util.Set;

/**
 * Represents a "if( predicate, when-true, when-false)" function.
 */
public final class If extends PublicSpecialFunction implements SupportsProjection {
  /**
   * The name under which this function is registered, and the name used in error messages and
   * metrics.
   */
  public static final String FN_NAME = "if";
  public static final Id FN_ID = new Id(Domain.FN, FN_NAME);

  public static SpecialFactory getSpecialFactory() {
    return new SpecialFactory() {
      @Override
      public SpecialFunction newInstance() {
        return new If();
      }

      @Override
      public SpecialFunction newInstance(TokenText source, Id id, Args args) {
        return new If(source, id, args);
      }
    };
  }

  /**
   * Keyword arguments are reordered into this positional order before evaluation, so changing the
   * order changes which argument is the condition.
   */
  private static final String[] KEYWORDS = { "condition", "valueIfTrue", "valueIfFalse" };
  @Override
  public String[] getKeywords() {
    return KEYWORDS;
  }

  public If() {
    this(null, null, new TokenText(FN_NAME), FN_ID, Args.newInstance(FN_NAME));
  }

  public If(TokenText source, Id id, Args args) {
    this(null, null, source, id, args);
  }

  private If(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext, TokenText source,
    Id id, Args args) {
    super(lexicalEvalPath, lexicalContext, source, id, args);
  }

  protected If(If copy, Type castType) {
    super(copy, castType);
  }

  private If(If copy, Tree[] body) {
    super(copy, body);
  }

  @Override
  public If withChildren(Tree[] body) {
    return new If(this, body);
  }


  @Override
  public If withCastType(Type castType) {
    if (sameCastType(castType)) {
      return this;
    }
    return new If(this, castType);
  }

  @Override
  protected If defer0(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext) {
    return new If(lexicalEvalPath, lexicalContext, source, id, args);
  }

  @Override
  public Value eval0(EvalPath evalPath, AppianScriptContext context,
      Tree[] body) throws ScriptException {
    // Metrics are stopped in a finally block so every start is paired with a stop even when
    // evaluation throws.
    ReevaluationMetrics reevaluationMetrics = context.getExpressionEnvironment().getReevaluationMetrics();
    reevaluationMetrics.start(ReevaluationMetrics.Kind.FUNCTION, FN_NAME);

    try {
      return evalInner(context, body, evalPath);
    } finally {
      reevaluationMetrics.stop(ReevaluationMetrics.Kind.FUNCTION, FN_NAME);
    }
  }

  private Value evalInner(AppianScriptContext context, Tree[] body, EvalPath evalPath) throws ScriptException {
    // When keyword arguments are used, only these three keywords are mapped to positions, so the
    // reordered body always has length 3.
    if (keywords != null) {
      String[] expectKeywords = getKeywords();
      if (expectKeywords != null) {
        Tree reorder[] = new Tree[expectKeywords.length];

        for (int i = 0; i < expectKeywords.length; ++i) {
          String expect = expectKeywords[i];

          // Missing keyword arguments default to a null literal.
          for (int j = 0; ; ++j) {
            if (j >= keywords.length) {
              reorder[i] = new Literal(new TokenText("null"), Type.NULL.valueOf(null));
              break;
            }

            // Arguments whose keyword is not in the expected list are dropped without an error.
            if (keywords[j].equals(expect)) {
              reorder[i] = body[j];
              break;
            }
          }
        }

        body = reorder;
      }
    }

    int length = body.length;
    // The smallest valid call is one condition, one true value and one false value.
    if (length < 3) {
      throw new ParseTreeException("Invalid number of parameters, function 'if' a minimum of 3 parameters (condition,true,false), passed " + length + ".").inSpan(this).inFunction(new Id("if"));
    }
    // Arguments come as condition/value pairs followed by one final default. For example, 5
    // arguments give two conditions, two values and a default.
    if ((length & 1) != 1) {
      throw new ParseTreeException("Invalid number of parameters, function 'if' requires an odd number of parameters, passed " + length + ".").inSpan(this).inFunction(new Id("if"));
    }

    Tree condTree = body[0];
    ReevaluationMetrics reevaluationMetrics = context.getExpressionEnvironment().getReevaluationMetrics();

    // The first condition is always evaluated before any branch.
    reevaluationMetrics.startParam(0, null);
    Value cond;
    try {
      cond = condTree.eval(evalPath.addPosition(0), context).dereference();
    } finally {
      reevaluationMetrics.stopParam(0, null);
    }

    Integer[] condValue = null;

    boolean isListType = false;
    // A condition whose type cannot be resolved is treated as a single value and goes to the
    // scalar chain below.
    try {
      isListType = cond.getType().isListType();
    } catch (InvalidTypeException ite) {
    }
    Type outputType = getCastType();

    // We handle many params a little differently, and it's only safe to
    // do lazy evaluation if the first param is a single boolean.
    if (length == 3 && isListType) {
      try {
        Session session = context.getSession();
        condValue = Type.LIST_OF_BOOLEAN.castStorage(cond, session);
        int cvl = condValue.length;
        // An empty condition list returns an empty list without evaluating either branch.
        if (cvl == 0) {
          return Type.LIST_OF_VARIANT.valueOf(new Variant[0]);
        }
        Tree trueTree = body[1];
        Tree falseTree = body[2];

        // Determine what indices are true for this list.
        ArrayList<Integer> whereTrue = new ArrayList<Integer>();
        ArrayList<Integer> whereFalse = new ArrayList<Integer>();
        for (int i = 0; i < cvl; ++i) {
          Integer cv = condValue[i]; 
          // An element counts as true only if it is non-null, non-zero and not Integer.MIN_VALUE.
          // Every other element counts as false.
          if (cv != null && cv != 0 && cv != Integer.MIN_VALUE) {
            whereTrue.add(i);
          } else {
            whereFalse.add(i);
          }
        }
        boolean anyTrue = whereTrue.size() > 0;
        boolean anyFalse = whereFalse.size() > 0;

        // Evaluate the trueTree and falseTree expressions, only if necessary.
        Value defaultValue = Type.LIST_OF_VARIANT.valueOf(new Variant[0]);
        // A branch is evaluated only if at least one element selects it. Otherwise an empty list
        // takes its place.
        Value trueValue = anyTrue ? trueTree.eval(evalPath.addPosition(1), context).dereference() : defaultValue;
        Value falseValue = anyFalse ? falseTree.eval(evalPath.addPosition(2), context).dereference() : defaultValue;

        // Only need to deal with lists here, so ensure everything is that...
        if (!trueValue.getType().isListType()) {
          Type listType = trueValue.getType().listOf();
          trueValue = listType.cast(trueValue, context.getSession());
        }
        if (!falseValue.getType().isListType()) {
          Type listType = falseValue.getType().listOf();
          falseValue = listType.cast(falseValue, context.getSession());
        }

        // Convert the "values" to arrays.
        Object tv = trueValue.getValue();
        Object fv = falseValue.getValue();

        // Special case -- if the true and false counts of cond match the lengths of both values, we use the
        // whole thing, there is no need to take them apart and ask questions of the type.
        int ct = whereTrue.size();
        int cf = whereFalse.size();
        // Null storage is counted as length 1.
        int trueLength = tv == null ? 1 : trueValue.getLength();
        int falseLength = fv == null ? 1 : falseValue.getLength();
        // If the branch lengths already match the true and false counts, both lists are used as
        // they are. For example, condition [t,f,t] with a true list of 2 and a false list of 1
        // skips this block.
        if (cvl != falseLength + trueLength || ct != trueLength || cf != falseLength) {
          // If the false parts are at least as long as the condition, keep only
          // the false parts at the false positions.
          if (cvl <= falseLength) {
            Object[] nfv = falseValue.getType().getStorage().getComponentStorage().newArray(whereFalse.size());
            for (int i = 0; i < whereFalse.size(); i++) {
              Object item = falseValue.getElementAt(whereFalse.get(i));
              nfv[i] = item;
            }
            fv = nfv;
            falseLength = whereFalse.size();
            falseValue = falseValue.getType().valueOf(fv);
          }

          // Likewise for the true parts.
          if ((cvl != falseLength + trueLength) || (ct != trueLength || cf != falseLength)) {
            // The same positional pick is applied to the true list.
            if (cvl <= trueLength) {
              Object[] ntv = trueValue.getType().getStorage().getComponentStorage().newArray(whereTrue.size());
              for (int i = 0; i < whereTrue.size(); i++) {
                Object item = trueValue.getElementAt(whereTrue.get(i));
                ntv[i] = item;
              }
              tv = ntv;
              trueLength = whereTrue.size();
              trueValue = trueValue.getType().valueOf(tv);
            }
            // If the counts still do not match, each side is cut or sized to its count with take.
            if (cvl != falseLength + trueLength || ct != trueLength || cf != falseLength) {
              // Condition is greater than either true/false value, we will just do normal
              // type mixing in this case.
              falseValue = falseValue.take(cf);
              trueValue = trueValue.take(ct);
            }
          }
        }
        
        // Both sides are converted to their external form before their types are compared.
        trueValue = trueValue.external(session);
        falseValue = falseValue.external(session);

        // Pick the right type to start with.
        Type type = trueValue.getType();
        if (!trueValue.getType().equals(falseValue.getType())) {
          // We need a common, aligned type to pick from here.
          Type tt = trueValue.getType();
          if (tt.isListType()) tt = tt.typeOf();
          Type ft = falseValue.getType();
          if (ft.isListType()) ft = ft.typeOf();
          
          // This is the special case if we only use trues, or only use falses
          boolean allOne = false;

          // When both sides are used, the result has the condensed common type. When only one side
          // is used, the result has that side's type.
          if (anyTrue && anyFalse) {
            type = Condense.condenseType(tt, ft);
          } else if (anyTrue) { // condValue is all true, we only use the first list.
            type = tt;
            allOne = true;
          } else if (anyFalse) {
            type = ft;
            allOne = true;
          } else {
            throw new ParseTreeException("if condition was neither true nor false").inSpan(this).inFunction(new Id("if"));
          }

          if (!type.isListType())
            type = type.listOf();

          // If we only need one array, we can skip all this translation and just
          // cast that one array, skipping the melding below.
          if (allOne) {
            if (anyTrue)
              return type.cast(trueValue, session);
            else
              return type.cast(falseValue, session);
          }

          tv = type.castStorage(trueValue, session);
          fv = type.castStorage(falseValue, session);
        } else {
          tv = trueValue.getValue();
          fv = falseValue.getValue();
        }

        // OK, we're going to assemble the array from these two tv/fv arrays, only using the
        // indices that are indicated by the cond. 

        // First we need a target array to place these pieces in.
        Object[] target = type.typeOf().newArray(cvl);

        // An index into our tv/fv arrays. These will wrap around, because the condition might
        // be longer than either, and here we've decided that is OK.
        int tvIndex = 0;
        int fvIndex = 0;

        // Handle the special case where one or more items lengths are one, meaning that it may have
        // only had a null value above.
        int tvSize = (tv != null) ? trueValue.getLength() : 1;
        int fvSize = (fv != null) ? falseValue.getLength() : 1;

        for (int i = 0; i < cvl; ++i) {
          Integer cv = condValue[i];
          if (cv != null && cv != 0 && cv != Integer.MIN_VALUE) {
            // If the tv size is 0, or the true value was null, then we can just write null
            // to the slot.
            if (tvSize > 0 && tv != null) {
              Object item = PortableArray.get(tv, tvIndex);
              // The index wraps with a modulo, so a side shorter than its number of uses repeats
              // from its start.
              tvIndex = (tvIndex + 1) % tvSize;
              target[i] = item;
            } else {
              target[i] = null;
            }
          } else {
            // If the fv size is 0, or the false value was null, then we can just write null
            // to the slot.
            if (fvSize > 0 && fv != null) {
              Object item = PortableArray.get(fv, fvIndex);
              fvIndex = (fvIndex + 1) % fvSize;
              target[i] = item;
            } else {
              target[i] = null;
            }
          }
        }
        return type.valueOf(target);
      } catch (InvalidTypeException ite) {
        throw new ParseTreeException(ite).inSpan(this).inFunction(new Id("if"));
      }
    } else if (isListType) {
      throw new ParseTreeException("List condition not supported with more than three parameters.").inSpan(this).inFunction(new Id("if"));
    }

    // Conditions are at even positions 0, 2, 4 and so on. Each is evaluated only after the
    // previous one was false, and only the chosen branch is evaluated. The output cast type is
    // pushed into that branch.
    int i = 0;
    while (true) {
      if (cond.booleanValue()) {
        Tree trueTree = body[i+1].withCastType(outputType);
        reevaluationMetrics.start(ReevaluationMetrics.Kind.BODY);
        try {
          return trueTree.eval( evalPath.addPosition( i+1 ), context);
        } finally {
          reevaluationMetrics.stop(ReevaluationMetrics.Kind.BODY);
        }
      }
      i += 2;
      // Stops once the index reaches the final default value, which is at position length-1.
      if (i >= length-1) {
        break;
      }
      reevaluationMetrics.startParam(i, null);
      try {
        cond = body[i].eval( evalPath.addPosition( i ), context).dereference();
      } finally {
        reevaluationMetrics.stopParam(i, null);
      }
    }
    Tree falseTree = body[length-1].withCastType(outputType);
    reevaluationMetrics.start(ReevaluationMetrics.Kind.BODY);
    try {
      return falseTree.eval( evalPath.addPosition( length-1 ), context);
    } finally {
      reevaluationMetrics.stop(ReevaluationMetrics.Kind.BODY);
    }
  }

  @Override
  public Value eval(EvalPath evalPath, AppianScriptContext context,
      Value[] body) {
    // Lazy evaluation needs the unevaluated trees, so calling this with already evaluated
    // arguments always fails.
    throw new ParseTreeException("Cannot evaluate the 'if' function with pre-evaluated parameters").inSpan(this).inFunction(FN_ID);
  }

  @Override
  public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
    return EvaluationEnvironmentType.SUPPORTED_EVERYWHERE;
  }
}
