package com.torneno.core.expr.fn;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.AppianScriptContextBuilder;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.exceptions.ParameterCountException;
import com.torneno.core.expr.exceptions.ParseTreeException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.tree.Args;
import com.torneno.core.expr.tree.SpecialFactory;
import com.torneno.core.expr.tree.SpecialFunction;

/**
 * Special function executed internally as part of the {@code a!forceStatelessMode()} AppianScript function.
 * This function does not actually change the state of the object on which it is called (including the object's children).
 * Instead, this function creates a copy of the current {@link AppianScriptContext} and forces that copy into "stateless" mode.
 */
public class ForceStatelessMode extends SpecialFunction {

    public static final String FN_NAME = "forceStatelessMode";

    public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

    /**
     * Retrieves the SpecialFactory for ForceStatelessMode. The factory is the designated
     * way to instantiate objects inheriting from {@link SpecialFunction}.
     *
     * @return     SpecialFactory corresponding to ForceStatelessMode.
     */
    public static SpecialFactory getSpecialFactory() {
        return new SpecialFactory() {

            @Override
            public SpecialFunction newInstance() {
                return new ForceStatelessMode();
            }

            @Override
            public SpecialFunction newInstance(TokenText source, Id id, Args args) {
                // Factory-built instances have no lexical eval path or context yet. defer0
                // supplies them later on a new instance.
                return new ForceStatelessMode(null, null, source, id, args);
            }
        };
    }

    /**
     * Constructor to generate an "empty" ForceStatelessMode function with arguments that are not well-defined yet.
     * This constructor is designed to enable the user to generate an ForceStatelessMode function that can later
     * be deferred with a lexical eval path and lexical context.
     */
    public ForceStatelessMode() {
        this(null, null, new TokenText(FN_NAME), FN_ID, Args.newInstance(FN_NAME));
    }

    /**
     * Constructor that allows the user to specify the eval path and context at the time the call to
     * ForceStatelessMode is first encountered in the AppianScript code.
     *
     * @param  lexicalEvalPath  Tracks where in the script the call to ForceStatelessMode is made.
     * @param  lexicalContext   Holds the call stack at the time the call to ForceStatelessMode is made.
     * @param  source           A TokenText object specifying where the ForceStatelessMode call occurs in the source code.
     * @param  id               The id of the function to be executed (should be "sys.forceStatelessMode").
     * @param  args             A list of the arguments provided to the call to ForceStatelessMode.
     */
    public ForceStatelessMode(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext, TokenText source, Id id, Args args) {
        super(lexicalEvalPath, lexicalContext, source, id, args);
    }

    protected ForceStatelessMode(SpecialFunction copy, Type castType) {
        super(copy, castType);
    }

    private ForceStatelessMode(ForceStatelessMode copy, Tree[] body) {
        super(copy, body);
    }

    @Override
    public ForceStatelessMode withChildren(Tree[] body) {
        return new ForceStatelessMode(this, body);
    }

    @Override
    public Tree withCastType(Type castType) {
        // Returns this same instance when the cast type is unchanged instead of copying it.
        if (sameCastType(castType)) {
            return this;
        }
        return new ForceStatelessMode(this, castType);
    }

    @Override
    protected Value eval(EvalPath evalPath, AppianScriptContext context, Value[] body) throws ParseTreeException {
        // Pre-evaluated arguments are refused because the single argument must be evaluated under
        // the stateless context built in eval0. Evaluating it beforehand would run it in the
        // caller's mode.
        throw new ParseTreeException("Cannot evaluate forceStatelessMode with pre-evaluated parameters");
    }

    /**
     * Method invoked when the function is to be evaluated. {@link ForceStatelessMode} builds a copy of the context and
     * forces stateless mode on that copy before evaluating its single child (i.e., the argument of the function).
     *
     * @param  evalPath  Tracks where in the script the call to ForceStatelessMode is made.
     * @param  context   Holds the call stack at the time the call to ForceStatelessMode is made.
     * @param  body      An array of the function's children; exactly one child is expected.
     * @return the value returned by evaluating the child with the stateless context and given eval path.
     * @throws ScriptException if the number of arguments is wrong or evaluation of the argument fails.
     */
    @Override
    protected Value eval0(EvalPath evalPath, AppianScriptContext context, Tree[] body) throws ScriptException {
        // Exactly one argument is accepted. Zero, or two or more, raise ParameterCountException
        // before any context is built.
        ParameterCountException.check(body, 1, 1);
        // Builds a child context whose parent is the caller's context and forces only that child
        // into stateless mode. The caller's context is not switched, so the mode ends when this
        // call returns.
        AppianScriptContext appianScriptContext = AppianScriptContextBuilder.init().parent(context).forceStatelessMode().build();
        return body[0].eval(evalPath, appianScriptContext);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected Tree defer0(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext) {
        // Deferring returns a new instance bound to the given lexical path and context. It keeps
        // the same source, id and args, and this instance is not modified.
        return new ForceStatelessMode(lexicalEvalPath, lexicalContext, source, id, args);
    }
}
