/*
 * Base class for expression-tree nodes that call a named function or rule. Each node holds the
 * call's Id, its Args (the arguments plus prepend and append source tokens) and the keywords taken
 * from those Args. Tree evaluation enters evalWrapped, which checks for partial application and
 * then calls eval0, the hook subclasses override. The Evaluable entry points reject keywords
 * through checkEvaluableArgument, convert typed values where needed, and then hand off to the tree
 * or value eval overloads. The appendBody methods rebuild the call's text in a fixed order: source
 * token, the args' prepend text, each argument, then the args' append text.
 */
package com.torneno.core.expr.tree;

import com.torneno.core.API;
import com.torneno.core.Structure;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.AppianScriptContextBuilder;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Evaluable;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.ExpressionEvaluationContext;
import com.torneno.core.expr.Projection;
import com.torneno.core.expr.RuleEvaluable;
import com.torneno.core.expr.TokenCollection;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.bind.StructureBindings;
import com.torneno.core.expr.discovery.DiscoveryBindings;
import com.torneno.core.expr.exceptions.FunctionException;
import com.torneno.core.expr.exceptions.ParseTreeException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.ResourceBoundCategory;
import com.torneno.core.expr.portable.PortableTypedValue;
import com.torneno.core.expr.portable.ServiceMatch;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.rule.Rule;
import com.torneno.core.monitoring.ReevaluationMetrics;
import com.torneno.core.structure.StructureValue;
import com.torneno.services.ServiceContext;
import com.google.common.base.Preconditions;

import java.util.function.Function;

public abstract class TreeEvaluable extends Tree implements Evaluable, RuleEvaluable {
    protected final Id id;
    protected final Args args;
    /**
     * Captured once from args at construction. getKeywords reads args again rather than this
     * field.
     */
    protected final String[] keywords;

    public TreeEvaluable(final EvalPath lexicalEvalPath, final AppianScriptContext lexicalContext, final TokenText source, final Id id,
            final Args args) {
        // args.getBody() becomes the tree's children, so the arguments are the body that the
        // superclass evaluates and renders.
        super(lexicalEvalPath, lexicalContext, source, args.getBody());
        this.id = id;
        this.args = args;
        this.keywords = args.getKeywords();
    }

    protected TreeEvaluable(final TreeEvaluable copy, final Type castType) {
        super(copy, castType);
        this.id = copy.id;
        this.args = copy.args;
        this.keywords = copy.keywords;
    }

    /**
     * The copy takes the given body in place of the original arguments, keeping their keywords and
     * delimiters.
     */
    protected TreeEvaluable(final TreeEvaluable copy, final Tree[] body) {
        super(copy, body);
        this.id = copy.id;
        // args.withBody(body) keeps the old keywords and delimiters around the new arguments, so a
        // replacement body should match the original argument count for keywords to stay aligned.
        this.args = copy.args.withBody(body);
        this.keywords = copy.keywords;
    }

    public Args getArgs() {
        return args;
    }

    @Override
    public <T> Value<T> evalWrapped(final EvalPath evalPath, final AppianScriptContext context, final Tree[] body) throws ScriptException {
        // Partial function application
        final Value projectionId = Projection.supplementProjectedId(evalPath, context, getId(), body, null);
        // A non-null result from Projection.supplementProjectedId means the call is treated as
        // partial application. Only SupportsProjection nodes return it; any other node throws
        // FunctionException naming the id, before any argument is evaluated.
        if (projectionId != null) {
            if (this instanceof SupportsProjection) {
                return projectionId;
            } else {
                throw new FunctionException(id + " does not support partial function evaluation.");
            }
        }

        // SyncState, for example, overrides eval0 to control the order in which its arguments are
        // evaluated.
        return eval0(evalPath, context, body);
    }

    /**
     * Evaluates the body once partial function support has already been handled.
     */
    protected <T> Value<T> eval0(final EvalPath evalPath, final AppianScriptContext context, final Tree[] body) throws ScriptException {
        // The default implementation delegates to Tree's evalWrapped, bypassing the projection
        // check above.
        return super.evalWrapped(evalPath, context, body);
    }

    @Override
    public Id getId() {
        return id;
    }

    /**
     * The ids of the parameters of the rule this node calls, as the resolver finds it; none when
     * the resolver finds no rule.
     */
    public Id[] getParameterIds(Function<Id, Rule> ruleResolver) {
        final Rule rule = ruleResolver.apply(getId());
        // An unresolved id gives an empty array rather than null, so callers can iterate without a
        // null check.
        return rule == null ? new Id[0] : rule.getParameterIds();
    }

    /**
     * The ids of the rule inputs the arguments of this call are passed to, from its keywords.
     */
    public Id[] getParameterIds() {
        final String[] keywords = getKeywords();
        // Null keywords count as no keywords and give an empty array.
        return getRuleParameterIdsFromKeywords(keywords == null ? new String[0] : keywords);
    }

    /**
     * The rule input id of each keyword; null for an argument without a keyword.
     */
    protected Id[] getRuleParameterIdsFromKeywords(final String[] keywords) {
        final Id[] parameterIds = new Id[keywords.length];
        for (int i = 0; i < keywords.length; i++) {
            // For example, keywords {"a", null} give {Id(RI, "a"), null}, so each position still
            // lines up with its argument.
            parameterIds[i] = keywords[i] == null ? null : new Id(Domain.RI, keywords[i]);
        }
        return parameterIds;
    }

    /**
     * The node's own category combined with its arguments' categories.
     */
    @Override
    protected ResourceBoundCategory calculateResourceBoundCategory() {
        // The function's own category is combined with the one computed from the arguments by the
        // superclass.
        return calculateResourceBoundCategoryOfFunction().combine(super.calculateResourceBoundCategory());
    }

    /**
     * The category of the function itself, apart from its arguments.
     */
    protected ResourceBoundCategory calculateResourceBoundCategoryOfFunction() {
        return ResourceBoundCategory.NON_IO_BOUND;
    }

    /**
     * Checks the keywords and arguments of a call through the Evaluable entry points. Only calls
     * without keywords are accepted.
     */
    protected void checkEvaluableArgument(final String[] keywords, final Object[] body) {
        // The default accepts only a null keywords array and does not inspect body. A subclass can
        // override this to relax the eval entry points, but the analyze, analyzeLiteral and
        // discover entry points keep their own keyword checks.
        Preconditions.checkArgument(keywords == null);
    }

    @Override
    public StringBuilder appendIsolatedString(final StringBuilder sb, final boolean includeComments) {
        // The isolated form writes only the call's own tokens (source plus the args' prepend and
        // append text) and leaves the arguments out.
        sb.append(getSource().toString(includeComments));

        final TokenText prependArgs = args.getPrependSource();
        if (prependArgs != null) {
            sb.append(prependArgs.toString(includeComments));
        }

        final TokenText appendArgs = args.getAppendSource();
        if (appendArgs != null) {
            sb.append(appendArgs.toString(includeComments));
        }

        return sb;
    }

    @Override
    public StringBuilder appendBodyString(final StringBuilder sb, final boolean includeComments) {
        TokenText source = getSource();
        // Unlike the isolated form, a null source is tolerated and skipped here.
        if (source != null) {
            sb.append(source.toString(includeComments));
        }

        final TokenText prependArgs = args.getPrependSource();
        if (prependArgs != null) {
            sb.append(prependArgs.toString(includeComments));
        }

        final Tree[] body = getBody();
        for (Tree element : body) {
            sb.append(element.toString(includeComments));
        }

        final TokenText appendArgs = args.getAppendSource();
        if (appendArgs != null) {
            sb.append(appendArgs.toString(includeComments));
        }

        return sb;
    }

    @Override
    public void appendBodyTokens(final TokenCollection tl, final Tree[] body) {
        TokenText source = getSource();
        if (source != null) {
            tl.add(source);
        }

        final TokenText prependArgs = args.getPrependSource();
        if (prependArgs != null) {
            tl.add(prependArgs);
        }
        // This uses the body parameter, not getBody(), so callers can render a replacement body.
        for (final Tree element : body) {
            element.appendTokens(tl);
        }
        final TokenText appendArgs = args.getAppendSource();
        if (appendArgs != null) {
            tl.add(appendArgs);
        }
    }

    @Override
    protected TokenCollection getPrependedBodyTokens(final TokenCollection tl, final Tree[] body) {
        final TokenText prependArgs = args.getPrependSource();
        // When a source exists, only its prepended tokens are copied and the args' prepend token
        // is left out; that token is used only when source is null.
        if (source != null) {
            final TokenCollection prepended = source.getPrepended();
            if (prepended != null) {
                tl.addAll(prepended);
            }
        } else if (prependArgs != null) {
            tl.add(prependArgs);
        }
        return tl;
    }

    @Override
    protected TokenCollection getAppendedBodyTokens(final TokenCollection tl, final Tree[] body) {
        final TokenText appendArgs = args.getAppendSource();
        if (appendArgs != null) {
            tl.add(appendArgs);
        }
        return tl;
    }

    @Override
    public StringBuilder addPrependedComments(final StringBuilder sb) {
        // The superclass's prepended comments come first, followed by those attached to the args'
        // prepend text.
        super.addPrependedComments(sb);

        final TokenText prependArgs = args.getPrependSource();
        if (prependArgs != null) {
            sb.append(prependArgs.getComments());
        }

        return sb;
    }

    @Override
    public StringBuilder addAppendedComments(final StringBuilder sb) {
        // The superclass's appended comments come first, followed by those attached to the args'
        // append text.
        super.addAppendedComments(sb);

        final TokenText appendArgs = args.getAppendSource();
        if (appendArgs != null) {
            sb.append(appendArgs.getComments());
        }

        return sb;
    }

    public String[] getKeywords() {
        return args.getKeywords();
    }

    @Override
    public boolean supportsReferences() {
        return true;
    }

    @Override
    protected Object[] getData() {
        final Object[] body = getBody();
        // For example, a call with two arguments gives {id, arg0, arg1}: the id first, then the
        // arguments in order.
        final Object[] data = new Object[body.length + 1];
        data[0] = id;
        System.arraycopy(body, 0, data, 1, body.length);
        return data;
    }

    @Override
    public String getName() {
        final Id id = getId();
        // A null id gives a null name rather than throwing.
        return id == null ? null : id.getName();
    }

    @Override
    public final void setName(String name) {
        // The name derives from the final id field, so renaming always throws.
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean supportsKeywords() {
        return false;
    }

    @Override
    public boolean requiresKeywords() {
        return false;
    }

    @Override
    public final ReevaluationMetrics.Kind getMetricsKind() {
        return ReevaluationMetrics.Kind.FUNCTION;
    }

    @Override
    public final String getMetricsName() {
        return getName();
    }

    @Override
    public final Value eval(final EvalPath evalPath, final String[] keywords, final Value[] value, final AppianScriptContext context)
            throws ScriptException {
        // By default keywords must be null, which supportsKeywords() == false requires. Any non-null
        // array, even an empty one, throws IllegalArgumentException.
        checkEvaluableArgument(keywords, value);
        return eval(evalPath, context, value);
    }

    /**
     * Converts the typed parameters to values, evaluates them, and converts the result back to a typed value. A new script context is
     * created when none is given.
     */
    @Override
    public final PortableTypedValue eval(final EvalPath evalPath, final String[] keywords, PortableTypedValue[] functionParameters, ServiceContext serviceContext,
            ExpressionEvaluationContext ctx, ServiceMatch serviceMatch, AppianScriptContext appianScriptContext) throws Exception {
        // A null parameter array is treated as zero arguments.
        if (functionParameters == null) {
            functionParameters = new PortableTypedValue[0];
        }

        final int length = functionParameters.length;
        final Value[] params = new Value[length];
        for (int i = 0; i < length; ++i) {
            try {
                // Parameters are converted in order. The first failure stops the loop and is
                // rethrown as a ParseTreeException carrying the failing parameter and the original
                // cause.
                params[i] = API.typedValueToValue(functionParameters[i]);
            } catch (Exception e) {
                throw new ParseTreeException("Could not convert parameter: " + functionParameters[i], e);
            }
        }

        // A caller-supplied context is used as is. Only a missing one is replaced by a fresh
        // top-level context, named and bound to the given service context.
        if (appianScriptContext == null) {
            appianScriptContext = AppianScriptContextBuilder.init().buildTop();
            appianScriptContext.setName("Evaluable.eval");
            appianScriptContext.setServiceContext(serviceContext);
        }
        // Keywords are checked only inside the four-argument overload, so non-null keywords fail
        // after every parameter has already been converted.
        return API.valueToTypedValue(eval(evalPath, keywords, params, appianScriptContext));
    }

    @Override
    public final boolean isCacheable() {
        // Evaluables backed by tree nodes are never reported as cacheable.
        return false;
    }

    @Override
    public final Structure analyze(final StructureBindings bindings, final String[] keywords, final Structure... body)
            throws ScriptException {
        // This entry point checks keywords directly instead of through checkEvaluableArgument, so
        // overriding that method does not relax it; the body structures are also ignored here.
        Preconditions.checkArgument(keywords == null);
        return analyze(bindings);
    }

    @Override
    public final StructureValue analyzeLiteral(final StructureBindings bindings, final String[] keywords, final Structure... body)
            throws ScriptException {
        Preconditions.checkArgument(keywords == null);
        // Unlike analyze, this passes the body structures along to the two-argument overload.
        return analyzeLiteral(bindings, body);
    }

    @Override
    public final void discover(final DiscoveryBindings bindings, final String[] keywords, final Tree... body) throws ScriptException {
        // As with analyze, the supplied body trees are ignored, and discovery runs on this node's
        // own structure.
        Preconditions.checkArgument(keywords == null);
        discover(bindings);
    }

    @Override
    public boolean hideFromTrace() {
        return false;
    }

    @Override
    public final Value eval(EvalPath evalPath, String[] keywords, Object[] body, AppianScriptContext executionContext) throws ScriptException {
        checkEvaluableArgument(keywords, body);
        // Dispatch goes by the array's runtime type. An Object[] that merely holds trees is not a
        // Tree[] and falls through to IllegalArgumentException.
        if (body instanceof Tree[]) {
            return eval(evalPath, executionContext, (Tree[]) body);
        } else if (body instanceof Value[]) {
            return eval(evalPath, executionContext, (Value[]) body);
        } else {
            throw new IllegalArgumentException("Not a tree or value array: " + body.getClass());
        }
    }

}
