/*
 * Implements the spy expression function on top of the substituting-function machinery.
 * getSubstitutionConfigs checks the first argument's id and turns it into exactly one substitution
 * config. getFunctionReplacement and getRuleReplacement wrap the original function or rule in a
 * spying version that keeps its behaviour. evalInner seeds the call-data map in the top parent
 * context, evaluates the expression on a single-threaded path, and reads back this function's
 * entry. Its finally block then removes that entry, so the recording state is shared only through
 * that one binding and lasts only for the spy call.
 */
package com.torneno.core.expr.tree.substitutingfunctions;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Evaluable;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.SpyConstants;
import com.torneno.core.expr.SubstitutionConfig;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.exceptions.ParameterCountException;
import com.torneno.core.expr.exceptions.ParseTreeException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.fn.SpyBuiltInFunction;
import com.torneno.core.expr.fn.SpyPluginFunction;
import com.torneno.core.expr.fn.ref.Devariant;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.rule.Rule;
import com.torneno.core.expr.rule.SpyRule;
import com.torneno.core.expr.tree.Args;
import com.torneno.core.expr.tree.SpecialFactory;
import com.torneno.core.expr.tree.SpecialFunction;

/*
 * Spy defines the spy function: spy(function, expression, includeEvalResult). The function or rule given as the first
 * argument is replaced by a spying version while the expression is evaluated, and the recorded call data for it
 * (number of calls and parameters) is returned in a map. The optional last argument describes if the evaluation
 * result of the expression should also be returned under "result".
 *
 * The expression is evaluated single threaded, so the recorded data is in a predictable and repeatable order, inside
 * a substituted function and with the spy keyword added to the evaluation path.
 *
 * Currently, spy only takes a single function as the first argument.
 * @see SpySubstitutingFunction
 */
public class Spy extends SpySubstitutingFunction
{
    public static final String FN_NAME = "spy";
    public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

    /**
     * The order matches the positional arguments read in evalInner: body[0] is the function,
     * body[1] the expression and the optional body[2] the includeEvalResult flag.
     */
    private static final String[] KEYWORDS = {"function", "expression", "includeEvalResult"};

    public Spy()
    {
        // Used by the special factory. There is no lexical eval path or context yet, and the args
        // are built from the function name.
        this(null, null, new TokenText(FN_NAME), FN_ID, Args.newInstance(FN_NAME));
    }

    public Spy(TokenText src, Id id, Args args)
    {
        this(null, null, src, id, args);
    }

    /**
     * Only defer0 supplies a lexical path and context, capturing where the spy call was deferred.
     */
    private Spy(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext, TokenText src, Id id, Args args)
    {
        super(lexicalEvalPath, lexicalContext, src, id, args);
    }

    protected Spy(Spy other, Type castType)
    {
        super(other, castType);
    }

    private Spy(Spy other, Tree[] body)
    {
        super(other, body);
    }

    @Override
    public Spy withChildren(Tree[] children)
    {
        return new Spy(this, children);
    }

    @Override
    public Tree withCastType(Type castType)
    {
        // Returns the same instance when the cast type is unchanged, so no copy is built.
        if (sameCastType(castType))
        {
            return this;
        }
        return new Spy(this, castType);
    }

    @Override
    protected String getFunctionName()
    {
        return FN_NAME;
    }

    @Override
    protected String[] getExpectedKeywords()
    {
        return KEYWORDS;
    }

    @Override
    protected void checkParameters(EvalPath evalPath, AppianScriptContext context, Tree[] body)
    {
        // With two arguments includeEvalResult is absent and treated as false; any other count is
        // rejected before evaluation.
        ParameterCountException.check(body, 2, 3);
    }

    @Override
    protected Rule getRuleReplacement(Rule originalRule, Tree mockedDefinition, AppianScriptContext context)
    {
        // The mocked definition is ignored: a spy records calls while still running the original
        // rule.
        return new SpyRule(originalRule);
    }

    @Override
    protected Evaluable getFunctionReplacement(Id id, Tree mockedDefinition, AppianScriptContext context,
                                               Evaluable originalFunction, boolean isPlugin)
    {
        // A non-plugin original is cast to Function, so a built-in that is not a Function would
        // fail here with a ClassCastException.
        return isPlugin ? new SpyPluginFunction(originalFunction, id) : new SpyBuiltInFunction((Function) originalFunction, id);
    }

    @Override
    protected Value evalInner(EvalPath evalPath, AppianScriptContext context,
                              Tree[] body, SubstitutionConfig[] substitutionConfigs) throws ScriptException
    {
        // Only the first config is read; getSubstitutionConfigs always returns a single one.
        Id idToReplace = substitutionConfigs[0].getId();

        try {
            Tree expressionParam = body[1];
            // The flag is evaluated with the caller's path, before any call data exists. Only a
            // result equal to Value.TRUE turns it on, so a missing third argument, false or any
            // other value all give false.
            boolean includeEvalResult = body.length > 2 && Value.TRUE.equals(body[2].eval(evalPath, context));

            // This must run before the expression, so the spying replacements find an entry to
            // record into.
            initializeFunctionCallData(substitutionConfigs, context);

            // A single-threaded path keeps the recorded calls in a repeatable order. The added
            // keyword marks evaluation as happening inside spy.
            EvalPath moddedEvalPath = evalPath.insideSubstitutedFunction().singleThreaded()
                    .addKeyword(getFunctionName());

            Value<Object> evaluationResult = expressionParam.eval(moddedEvalPath, context);
            return formatOutput(context, idToReplace, evaluationResult, includeEvalResult);
        }
        finally {
            //clean up function call data
            if (context.getAppianTopParent().hasAttribute(SpyConstants.FUNCTION_CALL_DATA_ID)) {
                // Runs on success and on exception alike, so a failed evaluation still leaves no
                // entry for this id behind.
                ImmutableDictionary existingFnCallData = (ImmutableDictionary) context.getAppianTopParent()
                        .getAttribute(SpyConstants.FUNCTION_CALL_DATA_ID).getValue();
                // With at most one entry the whole binding is dropped. For example, with entries
                // for "foo" and "bar" and "foo" spied, only "foo" is deleted and the map is stored
                // back.
                if (existingFnCallData.size() <= 1) {
                    context.getAppianTopParent().getBindings().removeWithoutReturningResult(
                            SpyConstants.FUNCTION_CALL_DATA_ID);
                }
                else {
                    context.getAppianTopParent().getBindings().set(SpyConstants.FUNCTION_CALL_DATA_ID,
                            Type.MAP.valueOf(existingFnCallData.delete(idToReplace.getName())));
                }
            }
        }
    }

    @Override
    protected SubstitutionConfig[] getSubstitutionConfigs(EvalPath evalPath, AppianScriptContext context, Tree[] body)
    {
        Id idToReplace = body[0].getId();

        // Ids outside the sys and fn domains, such as rule ids, are rejected at this point.
        if (!(idToReplace.getDomain().isDomain(Domain.SYS) || idToReplace.getDomain().isDomain(Domain.FN))) {
            throw new ParseTreeException("Can only supply a! or fn! ids for spying. Received " + idToReplace)
                    .inSpan(this).inFunction(new Id(getFunctionName()));
        }
        // Unknown ids fail here, before any substitution or evaluation takes place.
        if (!isIdRegistered(idToReplace)) {
            throw new ParseTreeException(
                    "The function or rule you are trying to spy on does not exist; are you sure it's registered? Id: " + idToReplace)
                    .inSpan(this).inFunction(new Id(FN_NAME));
        }

        return new SubstitutionConfig[]{new SubstitutionConfig(idToReplace)};
    }

    private Value<Object> formatOutput(AppianScriptContext context, Id idToReplace, Value evaluationResult,
                                       boolean includeEvalResult)
    {
        // Picks the entry keyed by the function's name from the call-data map, which holds
        // numCalls and parameters.
        Value<Object> output = context.getAppianTopParent().getAttribute(SpyConstants.FUNCTION_CALL_DATA_ID)
                .select(new Value[]{Type.STRING.valueOf(idToReplace.getName())}, context);

        //devariant the recorded parameters so they are returned in a usable form
        Value[] paramIndices = new Value[]{Type.STRING.valueOf("parameters")};
        // The recorded parameters are stored as a list of variants. They are devarianted and
        // written back under the same key.
        Value<Object> params = Devariant.devariant(output.select(paramIndices, context));
        output = output.update(context, params, paramIndices);

        if (includeEvalResult) {
            // The result is added under "result" only when requested, alongside numCalls and
            // parameters.
            Value[] evalResultIndices = new Value[]{Type.STRING.valueOf("result")};
            output = output.update(context, evaluationResult, evalResultIndices);
        }
        return output;
    }

    /**
     * Each newInstance call builds a fresh Spy through one of the two public constructors.
     */
    public static SpecialFactory getSpecialFactory()
    {
        return new SpecialFactory()
        {
            public SpecialFunction newInstance()
            {
                return new Spy();
            }

            public SpecialFunction newInstance(TokenText src, Id id, Args args)
            {
                return new Spy(src, id, args);
            }
        };
    }

    @Override
    protected Tree defer0(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext) {
        // Rebuilds the call with the lexical path and context, keeping the source, id and args.
        return new Spy(lexicalEvalPath, lexicalContext, source, id, args);
    }
}
