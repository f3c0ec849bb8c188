/*
 * Implements the lambda_appian_internal special function, whose arguments are zero or more
 * parameter declarations followed by exactly one body expression. During evaluation, each
 * declaration is checked as either a bare ri! variable typed Variant or a keyword whose value is a
 * type! reference, and duplicate names are rejected. The body is then built into a rule named
 * after the enclosing rule and source span, and that rule is returned as a LAMBDA value that
 * closes over the eval path, context and let binding. Discovery walks the same arguments: it
 * records a use of the function, declares each parameter as a local in a child ri scope, and then
 * discovers the body in that scope. Only tree arguments are accepted, because evaluating with
 * pre-evaluated values always throws.
 */
package com.torneno.core.expr.tree;

import com.torneno.core.Structure;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.LambdaEvaluable;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.discovery.Discovery;
import com.torneno.core.expr.discovery.DiscoveryBindings;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.exceptions.ParseTreeException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.ResourceBoundCategory;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.rule.Rule;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.util.HashSet;
import java.util.Set;

public final class LambdaAppianInternal extends PublicSpecialFunction implements IsLambda {

    // global reusable fields -----------------------------------------------------------
    public static final String FN_NAME = "lambda_appian_internal";
    public static final Id FN_ID = new Id(Domain.FN, FN_NAME);
    private static final Domain DOMAIN = Domain.RI;  // GOTCHA: We define inner local variables in this domain!

    /**
     * Supplies the two ways the parser creates this function, either empty or with its parsed
     * arguments.
     */
    public static SpecialFactory getSpecialFactory() {
        return new SpecialFactory() {
            @Override
            public SpecialFunction newInstance() {
                return new LambdaAppianInternal();
            }

            @Override
            public SpecialFunction newInstance(TokenText source, Id id, Args args) {
                return new LambdaAppianInternal(source, id, args);
            }
        };
    }

    // construction and variants --------------------------------------------------------
    public LambdaAppianInternal() {
        // Uses the function name as its own source text, with an empty argument list.
        this(null, null, new TokenText(FN_NAME), FN_ID, Args.newInstance(FN_NAME));
    }

    public LambdaAppianInternal(TokenText source, Id id, Args args) {
        this(null, null, source, id, args);
    }

    /**
     * Only this constructor, reached through defer0, stores a lexical eval path and context; the
     * public constructors pass null for both.
     */
    private LambdaAppianInternal(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext, TokenText source, Id id, Args args) {
        super(lexicalEvalPath, lexicalContext, source, id, args);
    }

    protected LambdaAppianInternal(LambdaAppianInternal copy, Type castType) {
        super(copy, castType);
    }

    private LambdaAppianInternal(LambdaAppianInternal copy, Tree[] body) {
        super(copy, body);
    }


    // withChildren variants -----------------------------------------------------------

    @Override
    public LambdaAppianInternal withChildren(Tree[] body) {
        return new LambdaAppianInternal(this, body);
    }

    @Override
    public LambdaAppianInternal withCastType(Type castType) {
        if (sameCastType(castType)) {
            return this;
        }
        return new LambdaAppianInternal(this, castType);
    }


    // defer behavior -----------------------------------------------------------------

    @Override
    protected LambdaAppianInternal defer0(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext) {
        // Keeps the source, id and arguments, but binds the lexical path and context in force when
        // the node is deferred.
        return new LambdaAppianInternal(lexicalEvalPath, lexicalContext, source, id, args);
    }

    // SpecialFunction behavior ------------------------------------------------------------

    @Override
    public final boolean hideFromTrace() {
        return true;
    }


    /**
     * Checks the declarations one by one and stops at the first bad one with a ParseTreeException;
     * the only runtime error raised here is for a duplicate name.
     */
    @Override
    public Value eval0(EvalPath evalPath, AppianScriptContext context, Tree[] body) {
        // At least the body expression is required, so a call with no arguments is rejected.
        if (body == null || body.length == 0) {
            throw new ParseTreeException("Too few parameters for " + FN_ID +
                " function; expected 1 or more parameters.");
        }

        // unpack "body" variables:
        final int length = body.length - 1;
        // The last argument is the body and `length` counts only the parameters; for example, with
        // three arguments, length is 2 and body[2] is the expression.
        final Tree lambdaExpression = body[length];
        if (keywords != null && keywords[length] != null) {
            throw new ParseTreeException(FN_ID + " expects final parameter to be its " +
                "expression value, not a definition of parameter '" + keywords[length] + "'.");
        }
        final String[] parameterNames = new String[length];
        final Type[] parameterTypes = new Type[length];

        // loop through all parameter definitions and extract declaration information:
        final Set<Id> keywordsUsed = new HashSet<Id>();
        for (int i = 0; i < length; ++i) {
            final String keyword = keywords != null && i < keywords.length ? keywords[i] : null;

            Id parameterName;
            // A keyword declares a typed parameter, as in ri!a:type!Integer: the keyword supplies
            // the name, and the argument must be a variable in the type domain, whose original key
            // selects the Type.
            if (keyword != null) {
                parameterName = new Id(keyword);
                if (!(body[i] instanceof IsVariable)) {
                    throw new ParseTreeException("A parameter type is incorrectly defined. Parameter: " +
                        (i + 1) + ". Expected syntax: " + FN_ID + "(ri!a, ..., expr) or " + FN_ID + "(ri!a:type!Integer, ..., expr)");
                }
                Id parameterType = body[i].getId();
                if (!parameterType.getDomain().isDomain(Domain.TYPE)) {
                    throw new ParseTreeException("A parameter type is incorrectly defined. Parameter: " +
                        (i + 1) + ". Expected syntax: " + FN_ID + "(ri!a, ..., expr) or " + FN_ID + "(ri!a:type!Integer, ..., expr)");
                }
                parameterTypes[i] = Type.getType(parameterType.getOriginalKey());
            } else {
                // A positional argument must itself be a variable, whose id becomes the name with
                // type Variant; anything else leaves the name null and fails just below.
                if (body[i] instanceof IsVariable) {
                    parameterName = body[i].getId();
                    parameterTypes[i] = Type.VARIANT;
                } else {
                    parameterName = null;
                }
            }

            if (parameterName == null) {
                throw new ParseTreeException("A parameter is incorrectly defined. Parameter: " +
                    (i + 1) + ". Expected syntax: " + FN_ID + "(ri!a, ..., expr) or " + FN_ID + "(ri!a:type!Integer, ..., expr)");
            }
            // Rejects names without an explicit domain and names outside ri before the duplicate
            // check runs.
            parameterName = localDomain(parameterName);

            // A repeated parameter name is rejected. The error carries the parameter's name.
            if (!keywordsUsed.add(parameterName)) {
                throw new ExpressionRuntimeException(ErrorCode.KEYWORD_DUPLICATE_LOCAL, new Object[] { parameterName.getOriginalKey() });
            }
            parameterNames[i] = parameterName.getOriginalKey();
        }

        // Reads the enclosing rule from the top of the eval path; when there is none, the name
        // uses "{anonymous}".
        final String lambdaName = getLambdaName(evalPath.peekRule(), source);

        // Convert the expression into a rule, to be executed later
        final Rule rule = Rule.RuleBuilder.buildLambda(lambdaName, lambdaExpression, evalPath.isInsideSysRule(), parameterNames, parameterTypes, context);

        // Create a dynamic closure
        final LambdaEvaluable lambdaEvaluable = new LambdaEvaluable(evalPath, context, rule, getLetBinding());

        return Type.LAMBDA.valueOf(lambdaEvaluable);
    }

    private static String getLambdaName(Rule containingRule, TokenText source) {
        // For example, with no enclosing rule and a source span from 17 to 45, the result is
        // "λ{anonymous}@17-45".
        String currentRuleName = containingRule == null ? "{anonymous}" : containingRule.getUuid();
        // Produces a name like "λdb12345@17-45" based on the rule and position.
        return "\u03BB"
            + currentRuleName + "@"
            + source.getBeginIndex() + "-"
            + source.getEndIndex();
    }


    /**
     * Ensures that the provided Id explicitly names a domain and that the domain
     * is the lambda's local domain ("ri" -- short for "rule input").
     */
    private static Id localDomain(Id id) {
        // The id is returned unchanged when it passes, so callers keep the domain exactly as it
        // was written.
        if (id.isDefaultDomain()) {
            throw new ParseTreeException("Lambda parameter [" + id.getOriginalKey() + "] " +
                "must explicitly reference a domain");
        } else if (!id.getDomain().isDomain(DOMAIN)) {
            // only ri!key is allowed
            throw new ParseTreeException("Cannot define parameter [" + id.getOriginalKey() + "] " +
                "in domain [" + id.getDomain() + "]");
        } else {
            return id;
        }
    }


    @Override
    public Value eval(EvalPath evalPath, AppianScriptContext context, Value[] body) {
        // Parameter declarations are names and type references rather than values, so this
        // function can only run through eval0 on unevaluated trees.
        throw new ParseTreeException("Cannot evaluate the '" + FN_ID + "' function with pre-evaluated " +
            "parameters");
    }

    @Override
    public void discover(DiscoveryBindings bindings) throws ScriptException {
        Tree[] args = getBody();
        // Applies the same minimum of one argument as eval0, so discovery fails on the same empty
        // call.
        if (args == null || args.length == 0) {
            throw new ParseTreeException("Too few parameters for " + FN_ID + " function; expected 1 or more parameters.");
        }

        // Add a reference to the function as a "use" so that we can check validity
        // of the function.
        bindings.treeEvaluable(FN_ID);
        // As in eval0, the final argument is the body and the ones before it are parameter
        // declarations.
        final int length = args.length - 1;
        final Tree lambdaExpression = args[length];

        // Declare the function parameters.
        DiscoveryBindings localBindings = Discovery.createChildBindings(bindings, DOMAIN);
        // Parameters go into a child scope of the ri domain, so ri! references in the body resolve
        // to them and do not leak into the outer bindings.
        discoverLocalBindings(args, length, localBindings);

        // let the lambda expression re-discover itself.
        lambdaExpression.discover(localBindings);
    }

    private void discoverLocalBindings(Tree[] args, int length, DiscoveryBindings localBindings)
        throws ScriptException {
        // A keyword declaration discovers its type expression in the local scope and takes its
        // name from the keyword; a positional declaration takes the variable's own id; any other
        // form fails.
        for (int i = 0; i < length; ++i) {
            final Tree parseTree = args[i];
            Structure binding = null;
            Id id = null;
            if (keywords != null && keywords[i] != null) {
                parseTree.discover(localBindings);
                id = new Id(keywords[i]);
                binding = Structure.local();
            } else if (parseTree instanceof IsVariable) {
                IsVariable variable = (IsVariable) parseTree;
                id = variable.getId();
                binding = Structure.local();
            } else {
                throw new ParseTreeException("A parameter is incorrectly defined. Parameter: " +
                    (i + 1) + ". Expected syntax: " + FN_ID + "(ri!a, ..., expr) or " + FN_ID + "(ri!a:type!Integer, ..., expr)");
            }

            // determine official id by checking it against the local domain.
            id = localDomain(id);
            // Each parameter is bound as a local structure in the child scope.
            localBindings.set(id, binding);
        }
    }

    @Override
    public ResourceBoundCategory getResourceBoundCategory() {
        // Building the closure does no I/O, so the function is classed as non-IO-bound.
        return ResourceBoundCategory.NON_IO_BOUND;
    }
}
