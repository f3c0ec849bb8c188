/*
 * Resolves a single identifier in an expression tree in three settings: live evaluation against a
 * context, static structure analysis against bindings, and dependency discovery that records what
 * the expression uses. Live resolution in getVariableOrNull tries, in order, the parse-domain
 * evalpath id, a non-deferred value in the context, a constant rule, a reference for rule, fn, sys
 * and lambda ids, and then a type lookup. If every step fails it returns null, and getVariable
 * turns that into an InvalidVariableScriptException. analyze and discover follow a similar order
 * but consult bindings first, and discover writes every reference, constant, type or invalid id it
 * finds into the bindings.
 */
package com.torneno.core.expr.tree;

import com.torneno.core.Structure;
import com.torneno.core.data.ContextReference;
import com.torneno.core.data.Referable;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.IdChain;
import com.torneno.core.expr.IdReferable;
import com.torneno.core.expr.InvalidVariableException;
import com.torneno.core.expr.InvalidVariableScriptException;
import com.torneno.core.expr.TokenList;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.bind.DiscoveryBindings;
import com.torneno.core.expr.bind.StructureBindings;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.exceptions.UncheckedScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.rule.Rule;
import com.torneno.core.expr.rule.RuleRepository;
import com.torneno.core.expr.rule.RuleType;
import com.torneno.core.expr.signal.LiftedTree;
import com.torneno.core.expr.signal.LiftedVariable;
import com.torneno.core.structure.StructureType;
import com.torneno.core.structure.StructureUnknownVariable;
import com.torneno.core.structure.StructureValue;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

import org.apache.log4j.Logger;

/**
 * AST for a variable.
 */
@SuppressWarnings({
        "rawtypes", "unchecked"
})
public class Variable extends Tree implements IsVariable, InformsClearObjectCache
{
    // Used only for the per-evaluation debug trace in eval0.
    private static final Logger LOG = Logger.getLogger(Variable.class);

    private static final String PARSE_EVAL_PATH = "evalpath";
    // For an id in the PARSE domain with key "evalpath", getVariableOrNull returns the current
    // evaluation path as a string instead of looking anything up.
    public static final Id EVAL_PATH = new Id(Domain.PARSE, PARSE_EVAL_PATH);

    private final Id id;
    // Optional pre-resolved rule; only discover reads it, using it in place of a repository lookup
    // when it is non-null. Runtime resolution and analyze ignore it.
    private final Rule rule;

    public Variable(TokenText source, Id id)
    {
        this(source, id, null);
    }

    public Variable(TokenText source, Id id, Rule rule)
    {
        this(null, null, source, id, rule);
    }

    private Variable(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext, TokenText source, Id id, Rule rule)
    {
        super(lexicalEvalPath, lexicalContext, source, null);
        this.id = id;
        this.rule = rule;
    }

    @Override
    protected final Variable defer0(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext)
    {
        // Builds a new node that carries the same source, id and rule plus the given lexical path
        // and context; this node keeps its own lexical state.
        return new Variable(lexicalEvalPath, lexicalContext, source, id, rule);
    }

    @Override
    public StringBuilder appendBodyString(StringBuilder sb, boolean includeComments)
    {
        return sb.append(getSource().toString(includeComments));
    }

    @Override
    public void appendBodyTokens(TokenList tl, Tree[] body)
    {
        tl.add(getSource());
    }

    @Override
    public Value eval0(EvalPath evalPath, AppianScriptContext context) throws ScriptException
    {
        // Declared outside the try so the finally block can log what was returned; if getVariable
        // throws, it stays null and is logged as "null".
        Value result = null;
        try
        {
            return result = this.getVariable(evalPath, context);
        }
        finally
        {
            // Any exception from rendering the id or the value is caught, so debug logging cannot
            // replace the returned value or the exception already in flight.
            if (LOG.isDebugEnabled())
            {
                String idValue;
                try
                {
                    idValue = String.valueOf(id);
                } catch (Exception e)
                {
                    idValue = "(failure to render id as string)";
                }
                String resultValue;
                try
                {
                    resultValue = result != null ? result.getType() + " " + result.toString(context.getSession())
                            : String.valueOf(result);
                } catch (Exception e)
                {
                    resultValue = "(failure to render value as string)";
                }
                LOG.debug("Variable " + idValue + " => " + resultValue);
            }
        }
    }

    private Value getVariable(EvalPath evalPath, AppianScriptContext context)
    {
        // Passing true means a value found in the context comes back as a context reference to the
        // binding rather than the raw value, except for reaction trees.
        Value r = getVariableOrNull(evalPath, id, context, true);
        if (r == null)
        {
            throw new InvalidVariableScriptException(id);
        }
        return r;
    }

    public static Value getVariableOrNull(EvalPath evalPath, Id id, AppianScriptContext context, boolean referenceToBinding)
    {
        // the parse-domain evalpath variable resolves to the current evaluation path
        Domain domain = id.getDomain();
        // This check runs before the context lookup, so a context binding with the same id can
        // never hide the evaluation path.
        if (domain.isDomain(Domain.PARSE) && PARSE_EVAL_PATH.equals(id.getKey()))
        {
            if (evalPath == null) {
                // A missing path is replaced by a fresh EvalPath.init(), so this id always yields
                // a string.
                evalPath = EvalPath.init();
            }
            return Type.STRING.valueOf(evalPath.toString());
        }
        // if we have a context, try to find the value there
        if (context != null)
        {
            Value result = context.getAttributeOrNull(id);
            // A DEFERRED value counts as not found, and resolution falls through to the constant,
            // reference and type checks.
            if (result != null && !Type.DEFERRED.equals(result.getType()))
            {
                if (!referenceToBinding)
                {
                    return result;
                }
                else if (!Type.REACTION_TREE.equals(result.getType()) && !Type.LIST_OF_REACTION_TREE.equals(result.getType()))
                {
                    // Wraps the id and context in a CONTEXT_REFERENCE so the caller can reach the
                    // binding itself; reaction-tree values and lists of them are returned
                    // unwrapped instead.
                    IdReferable referable = new IdReferable(id, context);
                    Value variableReference = Type.CONTEXT_REFERENCE.valueOf(new ContextReference(referable, context));
                    return variableReference;
                }
                else
                {
                    return result;
                }
            }
        }
        // if we couldn't find the value in the context, check for a constant that must have a value
        try
        {
            // Constant domains look the rule up by name, SYS by folded name, and every other
            // domain gets null. Any exception here, including the one thrown for a constant
            // without a value, is caught and resolution continues with the domain checks.
            Rule rule = domain.isConstant() ? RuleRepository.getRuleByName(id.getKey())
                    : domain.isDomain(Domain.SYS) ? RuleRepository.getSysRuleByFoldedName(id.getKey()) : null;
            if (rule != null && rule.getType() == RuleType.CONSTANT)
            {
                Value v = getConstantValue(rule, context);
                if (v == null)
                {
                    throw new ExpressionRuntimeException("Constant without value");
                }
                return v;
            }
        } catch (Exception e)
        { /* silently continue */
        }
        // either LAMBDA (lambda reference), RULE (rule reference), FN (fn reference), or SYS (system rule)
        if (domain.isDomain(Domain.RULE) || domain.isDomain(Domain.FN) || domain.isDomain(Domain.SYS)
                || domain.isDomain(Domain.LAMBDA))
        {
            if (evalPath == null)
                evalPath = EvalPath.init();
            // These ids resolve to a reference tied to the evaluation path rather than to a value,
            // so the named rule or function is not evaluated here.
            return Type.ID_REFERENCE.valueOf(evalPath, id);
        }
        // last-ditch attempt at discovering it as a type...
        if (domain.isDomain(Domain.TYPE))
        {
            if (evalPath == null)
                evalPath = EvalPath.init();
            // The lookup uses the original key of the id rather than getKey().
            return Type.TYPE.valueOf(evalPath, Type.getActiveTypeOrLatestDeactivatedTypeByQualifiedName(id.getOriginalKey()));
        }
        // Reached for PARSE ids other than evalpath, and for ids in other domains not handled
        // above, when they are absent from the context and are not constants.
        return null;
    }

    @Override
    public boolean isValidReferable(AppianScriptContext context) {
        if (context != null)
        {
            try
            {
                // Uses the throwing getAttribute rather than getAttributeOrNull; an
                // InvalidVariableException is treated the same as a missing or DEFERRED value and
                // gives false.
                Value result = context.getAttribute(id);
                if (result != null && !Type.DEFERRED.equals(result.getType()))
                {
                    return true;
                }
            } catch (InvalidVariableException e)
            { /* silently continue */
            }
        }
        return false;
    }

    @Override
    public Value[] evalChildren(EvalPath evalPath, AppianScriptContext context, Tree[] body) throws ScriptException
    {
        // The two-step evaluation path resolves the variable here and eval just hands it back, so
        // the result matches eval0 but without the debug trace.
        return new Value[]
        {
                getVariable(evalPath, context)
        };
    }

    @Override
    public Value eval(EvalPath evalPath, AppianScriptContext context, Value[] body) throws ScriptException
    {
        return body[0];
    }

    @Override
    public boolean getClearObjectCache()
    {
        return false;
    }

    @Override
    protected Object[] getData()
    {
        // Only the id is part of the node data; the source text and the pre-resolved rule are left
        // out.
        return new Object[]
        {
            id
        };
    }

    @Override
    public Id getId()
    {
        return id;
    }

    @Override
    public Referable getReferable(AppianScriptContext context)
    {
        return new IdReferable(id, context);
    }

    @Override
    public Structure analyze(StructureBindings bindings)
    {
        // first check if there is a binding for this variable
        Structure structure = bindings.get(id);
        if (structure != null)
            return structure;

        Domain domain = id.getDomain();

        // check if this is a non local variable with a constant value
        try
        {
            if (domain.isConstant())
            {
                Rule rule = RuleRepository.getRuleByName(id.getKey());
                if (rule != null && rule.getType() == RuleType.CONSTANT)
                {
                    // A constant becomes a fixed StructureValue; if its value is null, the
                    // exception is caught below and analysis moves on to the domain checks.
                    Value v = getConstantValue(rule, bindings.getAppianScriptContext());
                    if (v == null)
                        throw new UncheckedScriptException("Constant without value");
                    return new StructureValue(v);
                }
            }
        } catch (Exception e)
        { /* silently continue */
        }

        // last-ditch: try things that can be referenced as functions or rules
        if (domain.isDomain(Domain.RULE) || domain.isDomain(Domain.FN) || domain.isDomain(Domain.SYS)
                || domain.isDomain(Domain.LAMBDA))
        {
            // Unlike getVariableOrNull, the reference is built without an evaluation path.
            return new StructureValue(Type.ID_REFERENCE.valueOf(id));
        }
        // truly last-ditch: try types...
        if (domain.isDomain(Domain.TYPE))
        {
            try
            {

                // An unknown type is caught here; since the PARSE check below does not match a
                // TYPE id, the result becomes StructureUnknownVariable.
                return new StructureValue(Type.TYPE.valueOf(Type.getActiveTypeOrLatestDeactivatedTypeByQualifiedName(id.getOriginalKey())));
            } catch (InvalidTypeException e)
            {
                // the type can't be found; fall through to the remaining checks
            }
        }
        // handle parse domain values
        if (domain.isDomain(Domain.PARSE))
        {
            // Only the parse keys "id" and "node" get a known structure, typed STRING and INTEGER
            // respectively.
            if ("id".equals(id.getKey()))
            {
                return new StructureType(Type.STRING);
            }
            else if ("node".equals(id.getKey()))
            {
                return new StructureType(Type.INTEGER);
            }
        }
        // no such variable
        return new StructureUnknownVariable(id);
    }

    @Override
    public void discover(DiscoveryBindings bindings)
    {
        // A standalone variable is treated as not being the base of a select.
        this.discover(bindings, false);
    }

    public void discover(DiscoveryBindings bindings, boolean baseOfSelect)
    {

        // Check if this variable is known locally
        Structure structure = bindings.get(id);
        if (structure != null)
        {
            // Skip if the variable is the base of a select or is bound to a local structure
            if (!baseOfSelect && structure != Structure.local())
                bindings.useIdChain(new IdChain(id));
            return;
        }

        Domain domain = id.getDomain();

        // Check if this is a constant
        try
        {
            // A successful constant discovery ends the walk; exceptions from the repository are
            // swallowed and the remaining checks still run.
            if (domain.isConstant() && tryConstantDiscovery(bindings))
            {
                return;
            }
        } catch (Exception e)
        { /* silently continue */
        }

        // if we came from a lambda and couldn't find the value, then we leave
        if (domain.isDomain(Domain.LAMBDA))
        {
            // A lambda id that is not bound locally stops here without being recorded or marked
            // invalid.
            return;
        }
        // Check if this is a rule reference
        if (domain.isDomain(Domain.RULE) || domain.isDomain(Domain.DEFAULT) || domain.isDomain(Domain.SYS))
        {
            try
            {
                Rule rule = this.rule;
                if (this.rule == null)
                {
                    // SYS ids use the folded-name lookup, while RULE and DEFAULT ids are looked up
                    // by plain name.
                    rule = domain.isDomain(Domain.SYS) ? RuleRepository.getSysRuleByFoldedName(id.getKey()) : RuleRepository.getRuleByName(id.getKey());
                }

                if (tryRuleDiscovery(bindings, rule))
                {
                    return;
                }
            } catch (Exception e)
            { /* silently continue */
            }
        }

        // Check if it is any kind of function reference
        if (domain.isDomain(Domain.FN))
        {
            // Function references are recorded without checking that the function exists.
            bindings.useReference(id);
            return;
        }
        // Last-ditch check for a type reference
        if (domain.isDomain(Domain.TYPE))
        {
            try
            {
                // Uses Type.getType on the original key; any failure falls through and the id is
                // reported as invalid.
                bindings.useType(Type.getType(id.getOriginalKey()), TokenText.getLine(source));
                return;
            } catch (Exception e)
            { /* silently continue */
            }
        }
        // If we get here then we are dealing with a variable
        if (!baseOfSelect)
        {
            bindings.useIdChain(new IdChain(id));
        }
        // Every path that reaches this point marks the id invalid together with its source line.
        bindings.invalid(id, TokenText.getLine(source));
    }


    // Returns true for any CONSTANT rule, even one without a value: it still records the rule and
    // the constant use, and only adds an invalidConstant flag. The constant is recorded under the
    // CONS domain with the rule's own name.
    private boolean tryConstantDiscovery(DiscoveryBindings bindings)
    {
        Rule rule = RuleRepository.getRuleByName(id.getKey());
        if (rule != null)
        {
            RuleType ruleType = rule.getType();
            if (ruleType == RuleType.CONSTANT)
            {
                Value value = getConstantValue(rule, bindings.getAppianScriptContext());
                bindings.ruleName(rule.getName(), rule.getContentId(), rule.getUuid(), TokenText.getLine(source));
                if (value == null)
                {
                    bindings.invalidConstant(id);
                }
                bindings.useConstant(new Id(Domain.CONS, rule.getName()));
                return true;
            }
        }
        return false;
    }

    // Returns false only when rule is null. Within rules it recurses into the rule's own body
    // using child bindings; outside rules it records the rule's name, content id, uuid and line
    // instead.
    private boolean tryRuleDiscovery(DiscoveryBindings bindings, Rule rule)
            throws ScriptException
    {
        if (rule != null)
        {
            bindings.useReference(id);
            if (bindings.isWithinRules())
            {
                rule.discover(new DiscoveryBindings(bindings), null);
            }
            else
            {
                bindings.ruleName(rule.getName(), rule.getContentId(), rule.getUuid(), TokenText.getLine(source));
            }
            return true;
        }
        return false;
    }

    @Override
    protected LiftedTree lift(LiftedTree[] body, Id withBindingId, Id loadBindingId)
    {
        // Both binding ids are handed straight to the lifted node.
        return new LiftedVariable(this, withBindingId, loadBindingId);
    }
}
