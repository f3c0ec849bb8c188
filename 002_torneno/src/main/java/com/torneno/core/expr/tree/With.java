/*
 * Implements the with() function on top of the shared let-style base class. eval0 brackets the
 * inherited eval00 with WITH reevaluation metrics. evalBinding creates a child context of
 * withContext that holds only the new id. It then evaluates the initializer, or uses a typed null,
 * and returns that child context.
 */
package com.torneno.core.expr.tree;

import com.torneno.core.data.ContextReference;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.AppianScriptContextBuilder;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.bind.AppianBindings;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.sail.ReevaluationMetrics;

public final class With extends AbstractLetFunction
{

    public static final String FN_NAME = "with";
    public static final Id FN_ID = new Id(Domain.FN, FN_NAME);

    /**
     * The function name with its first letter capitalised, returned by getFunctionName(true).
     */
    private static final String NAME_PROPER = Character.toUpperCase(FN_NAME.charAt(0)) + FN_NAME.substring(1);

    public With()
    {
        // Builds a default node whose source is the bare function name and whose arguments come
        // from Args.newInstance.
        this(null, null, new TokenText(FN_NAME), FN_ID, Args.newInstance(FN_NAME));
    }

    public With(TokenText source, Id id, Args args)
    {
        this(null, null, source, id, args);
    }

    private With(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext, TokenText source, Id id,
                 Args args)
    {
        super(lexicalEvalPath, lexicalContext, source, id, args);
    }

    @Override
    protected With defer0(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext)
    {
        return new With(lexicalEvalPath, lexicalContext, source, id, args);
    }

    @Override
    public final Value eval0(EvalPath evalPath, AppianScriptContext context, Tree[] body)
        throws ScriptException
    {
        ReevaluationMetrics.start(ReevaluationMetrics.Kind.WITH);
        try
        {
            return super.eval00(evalPath, context, body);
        } finally
        {
            // Stopping in finally keeps every start paired with a stop, even when evaluation
            // throws.
            ReevaluationMetrics.stop(ReevaluationMetrics.Kind.WITH);
        }
    }

    @Override
    protected final AppianScriptContext evalBinding(EvalPath evalPath, AppianScriptContext context,
                                                    Value<String> managedStorageKey,
                                                    boolean isFirstManagedStorageRun,
                                                    ContextReference managedStorageRef,
                                                    AppianScriptContext withContext, Id id, Tree parseTree, boolean nullInitializer,
                                                    int bindingPosition)
        throws ScriptException
    {
        // The id is first bound to NULL_VALUE, so the new context already holds it while the
        // initializer is evaluated; the put below replaces that placeholder.
        AppianBindings localBindings = new AppianBindings(id, NULL_VALUE);
        AppianScriptContext newWithContext = AppianScriptContextBuilder.init()
            .parent(withContext)
            .bindings(localBindings)
            .domain(DEFAULT_DOMAIN)
            .build();
        Value storeValue;
        if (nullInitializer)
        {
            // With a null initializer, parseTree is never evaluated and the binding holds a typed
            // NULL value.
            storeValue = Type.NULL.valueOf(null);
        } else
        {
            // The initializer is evaluated against withContext, so it sees bindings from
            // withContext and its parents; the new context is passed as the last argument.
            storeValue = parseTree.eval(evalPath, withContext, newWithContext);
        }
        localBindings.put(id, storeValue);
        return newWithContext;
    }

    @Override
    public final String getFunctionName(boolean initialUppercase)
    {
        // Returns "With" when initialUppercase is true and "with" otherwise.
        return initialUppercase ? NAME_PROPER : FN_NAME;
    }
}
