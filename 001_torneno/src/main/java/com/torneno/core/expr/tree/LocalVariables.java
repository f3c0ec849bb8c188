/*
 * Implements the localvariables special function as a let-style function: AbstractLetFunction does
 * the binding and evaluation work, and this class supplies the parts specific to local variables.
 * Evaluation is timed under the LOCALVARIABLES reevaluation metric. Variable names are forced into
 * the local domain. Each binding is built as a LocalVariablesAssignment backed by
 * LocalVariableBindings. Loading stored variables is preceded by an allowed-check on the lexical
 * context. The with* and defer0 methods return new instances rather than changing this one.
 */
package com.torneno.core.expr.tree;

import com.torneno.core.data.ContextReference;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.EvalPathSegmentEncoder;
import com.torneno.core.expr.EvalState;
import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.SplitPointConfig;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.bind.AppianBindings;
import com.torneno.core.expr.bind.LocalVariableBindings;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.monitoring.ReevaluationMetrics;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.util.Set;

/**
 * Special function for LocalVariables.
 * 
 */
public final class LocalVariables
extends AbstractLetFunction
{
  public static final String FN_NAME = "localvariables";
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);
  public static final String NAME_PROPER = "LocalVariables";
  /**
   * Public key for an Integer entry in EvalState, labelled for the evaluation depth of local
   * variables.
   */
  public static final EvalState.Key<Integer> EVAL_DEPTH_KEY = EvalState.generateKey("Local Variable evalDepth");

  /**
   * The factory builds either a bare instance or one from parsed source. It reports isLetFunction
   * as true so that callers treat its products as let functions.
   */
  public static SpecialFactory getSpecialFactory()
  {
    return new SpecialFactory() {

      @Override
      public SpecialFunction newInstance()
      {
        return new LocalVariables();
      }

      @Override
      public SpecialFunction newInstance(final TokenText source,
                                         final Id id,
                                         final Args args)
      {
        return new LocalVariables(source,id,args);
      }
      
      @Override
      public boolean isLetFunction() 
      {
        return true;
      }
    };
  }
  
  /**
   * The bare instance uses FN_NAME as its source text, FN_ID as its id and fresh Args for that
   * name, with no lexical path or context.
   */
  public LocalVariables() {
    this(null,null,new TokenText(FN_NAME),FN_ID,Args.newInstance(FN_NAME));
  }

  public LocalVariables(final TokenText source,
                        final Id id,
                        final Args args)
  {
    this(null,null,source,id,args);
  }

  /**
   * The lexical path and context are non-null only for instances made by defer0; the public
   * constructors pass null for both.
   */
  private LocalVariables(final EvalPath lexicalEvalPath,
                         final AppianScriptContext lexicalContext,
                         final TokenText source,
                         final Id id,
                         final Args args)
  {
    super(lexicalEvalPath,lexicalContext,source,id,args);
  }
  
  protected LocalVariables(final LocalVariables copy,
                         final Type castType)
  {
    super(copy,castType);
  }
  
  private LocalVariables(final LocalVariables copy,
                         final Tree[] body)
  {
    super(copy,body);
  }
  
  @Override
  public LocalVariables withChildren(final Tree[] body)
  {
    return new LocalVariables(this,body);
  }
  
  @Override
  public LocalVariables withCastType(final Type castType)
  {
    // If the cast type is already the same, this instance is returned and no copy is made.
    return sameCastType(castType) ? this : new LocalVariables(this,castType);
  }
  
  @Override
  protected LocalVariables defer0(final EvalPath lexicalEvalPath,
                                  final AppianScriptContext lexicalContext)
  {
    // Rebuilds from the original source, id and args rather than copying this instance, so the
    // result carries the captured lexical evaluation path and context.
    return new LocalVariables(lexicalEvalPath,lexicalContext,source,id,args);
  }
  
  @Override
  public final Value eval0(EvalPath evalPath, AppianScriptContext context, Tree[] body) throws ScriptException {
    // The start call must be paired with the stop call in the finally block, so the LOCALVARIABLES
    // timing is closed even when evaluation throws.
    ReevaluationMetrics reevaluationMetrics = context.getExpressionEnvironment().getReevaluationMetrics();
    reevaluationMetrics.start(ReevaluationMetrics.Kind.LOCALVARIABLES);
    try {
      return super.eval00(evalPath, context, body);
    } finally {
      reevaluationMetrics.stop(ReevaluationMetrics.Kind.LOCALVARIABLES); 
    }

  }
  
  @Override
  protected Id localDomain(final Id id)
  {
    // An unqualified name is moved into Domain.LOCAL, and a name already in LOCAL is returned
    // unchanged. Any other domain raises INVALID_DOMAIN_LOCAL_VAR with the variable name, marked
    // with this node's span and FN_ID.
    if (id.isDefaultDomain())
      return new Id(id,Domain.LOCAL);
    if (Domain.LOCAL.equals(id.getDomain()))
      return id;
    throw
      new ExpressionRuntimeException(ErrorCode.INVALID_DOMAIN_LOCAL_VAR,
                                     new Object[] { id.getName() })
        .inSpan(this)
        .inFunction(FN_ID);
  }
  
  @Override
  public String getFunctionName(final boolean initialUppercase)
  {
    // True gives "LocalVariables" and false gives "localvariables".
    return initialUppercase ? NAME_PROPER : FN_NAME;
  }
  
  @Override
  public String getParseId(final EvalPath evalPath, final EvalPathSegmentEncoder encoder)
  {
    // The parse id is the encoded evaluation path alone, so two bindings at different paths get
    // different ids.
    return evalPath.toCodedString(encoder);
  }
  
  @Override
  protected SplitPointConfig getSplitPointConfig(final EvalPath splitPointEvalPath,
                                                 final AppianScriptContext lexicalContext,
                                                 final AbstractLetAssignment[] lets,
                                                 final EvalPath[] bodyExprEvalPaths)
  {
    return super.getSplitPointConfig(splitPointEvalPath,lexicalContext,lets,bodyExprEvalPaths);
  }
  
  @Override
  protected LoadStorageInfo getLoadStorageInfo(final EvalPath evalPath,
                                               final Id[] variableNames,
                                               final AppianScriptContext lexicalContext)
  {
    // The allowed-check runs on the lexical context before the superclass builds any load-storage
    // info.
    assertLoadVariablesAllowed(lexicalContext);

    return super.getLoadStorageInfo(evalPath,variableNames,lexicalContext);
  }

  @Override
  protected AbstractLetAssignment generateLet(EvalPath evalPath, AppianScriptContext newLetContext,
                                              ExpressionRuntimeException.SpanProvider spanProvider, AppianScriptContext letFunctionContext,
                                              LoadStorageInfo loadStorageInfo, ContextReference managedStorageRef,
                                              AppianScriptContext previousLetContext, Id id, Tree parseTree, int bindingPosition,
                                              boolean useNullInitializer, PlaceholderFuture<Value> placeholderFuture,
                                              MemoryWeightTracker memoryWeightTracker, String parseId) {
    // Every binding made by the superclass becomes a LocalVariablesAssignment, which receives the
    // same position, context, storage and memory-tracking arguments.
    return new LocalVariablesAssignment(evalPath, newLetContext, spanProvider, letFunctionContext,
            loadStorageInfo, managedStorageRef, previousLetContext, id, parseTree, bindingPosition,
            useNullInitializer, placeholderFuture, memoryWeightTracker);
  }

  @Override
  protected AppianBindings createLetBindings(Id id, PlaceholderFuture<Value> placeholderFuture) {
    // Each variable gets LocalVariableBindings tied to its placeholder future.
    return new LocalVariableBindings(id, placeholderFuture);
  }

  @Override
  public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
    // Available in every evaluation environment type.
    return EvaluationEnvironmentType.SUPPORTED_EVERYWHERE;
  }
}
