/*
 * Resolves an identifier to a value in three settings: at evaluation time against a live context,
 * during structure analysis against bindings, and during discovery, where it records what the
 * identifier uses. Evaluation runs eval0 or evalChildren through getVariable into
 * getVariableOrNull. That method tries, in order, an invalid-function placeholder, the parse
 * eval-path key, a non-deferred context attribute, a constant rule, an evaluable domain and then a
 * type; a null result becomes an InvalidVariableScriptException. analyze and discover follow a
 * similar order against their bindings, and every copy made by withChildren, withCastType or
 * defer0 keeps the same id, baked rule and annotations.
 */
package com.torneno.core.expr.tree;

import com.torneno.core.Structure;
import com.torneno.core.data.ContextReference;
import com.torneno.core.data.Referable;
import com.torneno.core.data.ReferableProvider;
import com.torneno.core.expr.AnnotationList;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.IdChain;
import com.torneno.core.expr.IdReferable;
import com.torneno.core.expr.InvalidVariableException;
import com.torneno.core.expr.InvalidVariableScriptException;
import com.torneno.core.expr.TokenCollection;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.bind.StructureBindings;
import com.torneno.core.expr.discovery.Discovery;
import com.torneno.core.expr.discovery.DiscoveryBindings;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.exceptions.UncheckedScriptException;
import com.torneno.core.expr.fn.ResourceBoundCategory;
import com.torneno.core.expr.fn.dynamic.InvalidFunction;
import com.torneno.core.expr.portable.RecordProxyDatatypeUtils;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.rule.Rule;
import com.torneno.core.expr.rule.RuleRepository;
import com.torneno.core.expr.rule.RuleType;
import com.torneno.core.expr.tree.visitor.TreeVisitor;
import com.torneno.core.structure.StructureType;
import com.torneno.core.structure.StructureUnknownVariable;
import com.torneno.core.structure.StructureValue;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Variable extends Tree implements IsVariable, InformsClearObjectCache, AnnotationProvider, ReferableProvider {
  private static final Logger LOG = LoggerFactory.getLogger(Variable.class);

  /**
   * Key paired with the PARSE domain; getVariableOrNull answers this id with the current eval path
   * rendered as a string rather than a context lookup.
   */
  private static final String PARSE_EVAL_PATH = "evalpath";
  /** Parse domain key for determining the evaluation path. */
  public static final Id EVAL_PATH = new Id(Domain.PARSE, PARSE_EVAL_PATH);

  /** identifier */
  private final Id id;
  /** statically baked rule.  may be null. */
  private final Rule rule;
  /** Annotations for variable */
  private final AnnotationList annotations;

  public Variable(TokenText source, Id id) {
    this(source, id, (Rule)null, null);
  }

  public Variable(TokenText source, Id id, Rule rule, AnnotationList annotations) {
    this(null, null, source, id, rule, annotations);
  }

  /**
   * Only defer0 passes a lexical eval path and context; the public constructors pass null for
   * both.
   */
  private Variable(EvalPath lexicalEvalPath,
          AppianScriptContext lexicalContext,
          TokenText source,
          Id id,
          Rule rule,
          AnnotationList annotations) {
    super(lexicalEvalPath, lexicalContext, source, null);
    this.id = id;
    this.rule = rule;
    // A null list becomes an empty one so appendBodyString and getAnnotations never have to handle
    // null.
    this.annotations = annotations != null ? annotations : AnnotationList.valueOf();
  }

  protected Variable(Variable copy, Type castType) {
    super(copy, castType);
    this.id = copy.id;
    this.rule = copy.rule;
    this.annotations = copy.annotations;
  }

  protected Variable(Variable copy, Tree[] body) {
    super(copy, body);
    this.id = copy.id;
    this.rule = copy.rule;
    this.annotations = copy.annotations;
  }

  @Override
  public Variable withChildren(Tree[] body) {
    return new Variable(this, body);
  }

  @Override
  public Variable withCastType(Type castType) {
    // Returning this when the cast type is unchanged avoids allocating an identical node.
    if (sameCastType(castType)) {
      return this;
    }
    return new Variable(this, castType);
  }

  @Override
  protected final Variable defer0(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext) {
    // Builds a fresh node bound to the given lexical path and context, carrying over only source,
    // id, rule and annotations.
    return new Variable(lexicalEvalPath, lexicalContext, this.source, this.id, this.rule, this.annotations);
  }

  @Override
  public StringBuilder appendBodyString(StringBuilder sb, boolean includeComments) {
    // Annotations are written ahead of the source text, so the rendered expression shows them
    // before the identifier.
    sb.append(this.annotations.toExpressionString());
    return sb.append(getSource().toString(includeComments));
  }

  @Override
  public void appendBodyTokens(TokenCollection tl, Tree[] body) {
    tl.add(this.getSource());
  }

  @Override
  public AnnotationList getAnnotations() {
    return this.annotations;
  }

  @Override
  public Value eval0(EvalPath evalPath, AppianScriptContext context)
    throws ScriptException
  {
    // Held outside the try so the finally block can log it; it stays null when getVariable throws,
    // and the log then shows "null".
    Value result = null;
    try {
      return result = getVariable(evalPath, context);
    } finally {
      // Each render is wrapped in its own try so a failing toString never replaces the real result
      // or the exception already in flight.
      if (LOG.isDebugEnabled()) {
        String idValue;
        try {
          idValue = String.valueOf(id);
        } catch (Exception e) {
          idValue = "(failure to render id as string)";
        }
        String resultValue;
        try {
          resultValue = (result != null) ?
            (result.getType() + " " + result.toString(context.getSession())) :
            String.valueOf(result);
        } catch (Exception e) {
          resultValue = "(failure to render value as string)";
        }
        LOG.debug("Variable " + idValue + " => " + resultValue);
      }
    }
  }

  private Value getVariable(EvalPath evalPath, AppianScriptContext context) {
    // Passing true makes bound context values come back as context references rather than raw
    // values.
    Value r = getVariableOrNull(evalPath, id, context, true, getSource());
    if (r == null) {
      // For the invalid-function placeholder the error names the display id recovered from the
      // source, i.e. what was written, instead of the placeholder id.
      throw new InvalidVariableScriptException(InvalidFunction.FN_ID.equals(id) ? InvalidFunction.getDisplayId(getSource()) : id);
    }
    return r;
  }

  /**
   * Overload without source text: evaluable ids then come back as plain ids rather than
   * IdWithSource.
   */
  public static Value getVariableOrNull(EvalPath evalPath, Id id, AppianScriptContext context, boolean referenceToBinding) {
    return getVariableOrNull(evalPath, id, context, referenceToBinding, null);
  }

  /**
   * Returns null when no branch matches, leaving callers to choose between throwing (getVariable)
   * and treating the id as absent.
   */
  public static Value getVariableOrNull(EvalPath evalPath, Id id, AppianScriptContext context, boolean referenceToBinding, TokenText source) {
    // Placeholder id: with a recoverable display id, an evaluable display domain yields an id
    // reference carrying the source and any other domain throws; with no display id it falls
    // through to the normal lookups.
    if (InvalidFunction.FN_ID.equals(id)) {
      Id displayId = InvalidFunction.getDisplayId(source);
      if (displayId != null) {
        if(isEvaluableDomain(displayId.getDomain())) {
          // A missing eval path is replaced with a fresh one; each branch that builds a
          // path-bearing value repeats this.
          if (evalPath == null) {
            evalPath = EvalPath.init();
          }
          return Type.ID_REFERENCE.valueOf(evalPath, new IdWithSource(id, source));
        } else {
          throw new InvalidVariableScriptException(displayId);
        }
      }
    }

    Domain domain = id.getDomain();

    // The parse eval-path id is answered before the context is consulted, so no binding can shadow
    // it.
    if (domain.isDomain(Domain.PARSE) && PARSE_EVAL_PATH.equals(id.getKey())) {
      if (evalPath == null) {
        evalPath = EvalPath.init();
      }
      return Type.STRING.valueOf(evalPath.toString());
    }
    // A DEFERRED attribute counts as unbound and takes the else branch like a missing one.
    Value result = context.getAttributeOrNull(id);
    if (result != null && !Type.DEFERRED.equals(result.getType())) {
      // With referenceToBinding false the caller gets the bound value itself.
      if (!referenceToBinding) {
        return result;
      }

      // Reaction trees are returned as they are instead of being wrapped in a context reference.
      if (!Type.REACTION_TREE.equals(result.getType()) && !Type.LIST_OF_REACTION_TREE.equals(result.getType())) {
        // Other bound values are wrapped as a reference to this id in this context rather than
        // copied out.
        return Type.CONTEXT_REFERENCE.valueOf(new ContextReference(new IdReferable(id, context), context));
      }

      return result;
    } else {
      // Any exception here, such as a missing rule repository, is swallowed so the lookup goes on
      // to the domain checks below.
      try {
        // Only a CONSTANT rule with a non-null value is returned directly; a null constant value
        // also falls through.
        if (domain.isConstant() || domain.isDomain(Domain.SYS)) {
          // handle constants, which we can return directly
          RuleRepository ruleRepository = context.getExpressionEnvironment().getRuleRepository();
          Rule rule = ruleRepository.getRuleById(id);
          if (rule != null && rule.getType() == RuleType.CONSTANT) {
            Value constantValue = getConstantValue(rule, context);
            if (constantValue != null) {
              return constantValue;
            }
          }
        }
      } catch (Exception e) {
        // fall back to the lookups below
      }
      // Evaluable domains yield an id reference, with the source attached only when one was given.
      if (isEvaluableDomain(domain)) {
        if (evalPath == null) {
          evalPath = EvalPath.init();
        }
        return Type.ID_REFERENCE.valueOf(
            evalPath,
            source == null ? id : new IdWithSource(id, source));
      } else if (domain.isDomain(Domain.TYPE)) {
        if (evalPath == null) {
          evalPath = EvalPath.init();
        }
        // Looks the type up by its original key, including the latest deactivated version when no
        // active one exists.
        final Type type = Type.getActiveTypeOrLatestDeactivatedTypeByQualifiedName(id.getOriginalKey());
        return filterOutProxyTypes(evalPath, type, context);
      }
    }
    return null;
  }

  /**
   * True for the RULE, FN and SYS domains and for any actor domain.
   */
  public static boolean isEvaluableDomain(Domain domain) {
    return domain.isDomain(Domain.RULE) ||
        domain.isDomain(Domain.FN) ||
        domain.isDomain(Domain.SYS) ||
        domain.isActor();
  }

  /**
   * An id that also carries its source text; the source is transient, so it is not serialized, and
   * equals isn't overridden, so the source takes no part in equality.
   */
  @SuppressFBWarnings("EQ_DOESNT_OVERRIDE_EQUALS")
  public static class IdWithSource extends Id {
    private static final long serialVersionUID = 0;

    private final transient TokenText source;

    /**
     * Copies domain and original key from the given id.
     */
    public IdWithSource(Id id, TokenText source) {
      super(id.getDomain(), id.getOriginalKey());
      this.source = source;
    }

    public TokenText getSource() {
      return source;
    }
  }

  /**
   * Rejects record proxy types unless the context is an annotation context or EPEx is enabled;
   * every other type is wrapped as a TYPE value.
   */
  private static Value filterOutProxyTypes(EvalPath evalPath, Type type, AppianScriptContext context) {
    // record proxy types are only allowed in annotation contexts or with EPEx enabled
    if (!context.isAnnotationContext() && !context.isEPExEnabled()) {
      if (RecordProxyDatatypeUtils.isRecordProxyDatatype(type)) {
        throw new InvalidTypeException(type.getQNameAsString());
      }
    }
    return Type.TYPE.valueOf(evalPath, type);
  }

  /**
   * Unlike getVariableOrNull this uses the throwing getAttribute: a missing id yields false, as do
   * a null context and a DEFERRED value.
   */
  @Override
  public boolean isValidReferable(AppianScriptContext context) {
    if (context != null) {
      try {
        Value result = context.getAttribute(id);
        if (result != null && !Type.DEFERRED.equals(result.getType())) {
          return true;
        }
      } catch (InvalidVariableException e) {
        // if id does not exist in context, return false
        return false;
      }
    }
    return false;
  }

  @Override
  public Value[] evalChildren(EvalPath evalPath, AppianScriptContext context, Tree[] body)
    throws ScriptException
  {
    // All lookup work happens here; eval then returns that single computed value unchanged.
    return new Value[] {getVariable(evalPath, context)};
  }

  @Override
  public Value eval(EvalPath evalPath, AppianScriptContext context, Value[] body)
    throws ScriptException
  {
    return body[0];
  };

  @Override
  public boolean getClearObjectCache()
  {
    // Never asks for the object cache to be cleared.
    return false;
  }

  @Override
  protected Object[] getData()
  {
    // Only the id is reported as data, so the baked rule and annotations are left out of it.
    return new Object[]{id};
  }

  @Override
  public Id getId() {
    return id;
  }

  @Override
  public Referable getReferable(AppianScriptContext context, EvalPath evalPath)
  {
    return new IdReferable(id, context);
  }

  @Override
  public Structure analyze(StructureBindings bindings)
  {
    // A binding is checked first, so a local name shadows constants, rules and types of the same
    // id.
    Structure structure = bindings.get(id);
    if (structure != null)
    {
      return structure;
    }

    Domain domain = id.getDomain();
    try
    {
      // A CONSTANT rule with a null value throws inside the try; the catch swallows it and the
      // checks below run instead.
      if (domain.isConstant())
      {
        AppianScriptContext context = bindings.getAppianScriptContext();
        Rule rule = context.getExpressionEnvironment().getRuleRepository().getRuleById(id);
        if (rule != null && rule.getType() == RuleType.CONSTANT)
        {
          Value constantValue = getConstantValue(rule, context);
          if (constantValue == null)
          {
            throw new UncheckedScriptException("Constant without value");
          }
          return new StructureValue(constantValue);
        }
      }
    }
    catch (Exception e)
    {
    }
    if (isEvaluableDomain(domain))
    {
      // No eval path is given here, unlike the evaluation-time id reference.
      return new StructureValue(Type.ID_REFERENCE.valueOf(id));
    }
    if (domain.isDomain(Domain.TYPE))
    {
      try
      {
        // An unknown type's InvalidTypeException is swallowed and the method ends with the
        // unknown-variable result.
        return new StructureValue(
            Type.TYPE.valueOf(Type.getActiveTypeOrLatestDeactivatedTypeByQualifiedName(id.getOriginalKey())));
      }
      catch (InvalidTypeException e)
      {
      }
    }

    // Known parse domain keys
    if (domain.isDomain(Domain.PARSE)) {
      // Only the parse keys "id" (a string) and "node" (an integer) get a known type.
      if ("id".equals(id.getKey())) {
        return new StructureType(Type.STRING);
      }
      if ("node".equals(id.getKey())) {
        return new StructureType(Type.INTEGER);
      }
    }

    // Anything not resolved above is reported as an unknown variable rather than failing analysis.
    return new StructureUnknownVariable(id);
  }

  @Override
  public void discover(DiscoveryBindings bindings)
  {
    discover(bindings, false);
  }

  /**
   * When baseOfSelect is true the id chain is not recorded here, but bound, constant, rule and
   * type cases are handled as usual.
   */
  public void discover(DiscoveryBindings bindings, boolean baseOfSelect)
  {
    // Default-domain ids are reported before any lookup, whether or not they turn out to be bound.
    if (id.isDefaultDomain())
    {
      bindings.bindingWithDefaultDomain(id);
    }
    Structure structure = bindings.get(id);
    if (structure != null)
    {
      // A bound non-local name records its id chain; a local one records nothing, and either way
      // discovery stops here.
      if (!baseOfSelect && structure != Structure.local())
      { // ignore local variables
        bindings.useIdChain(new IdChain(id));
      }
      // local shadowing, discovery complete
      return;
    }
    Domain domain = id.getDomain();
    // Exceptions from constant discovery are swallowed and the rule and domain checks below still
    // run.
    if (domain.isConstant())
    {
      try
      {
        if (tryConstantDiscovery(bindings))
        {
          return;
        }
      }
      catch (Exception e)
      {
      }
    }
    // Rule discovery also covers DEFAULT-domain ids, which isEvaluableDomain does not include.
    if (Domain.isOneOf(domain, Domain.RULE, Domain.DEFAULT, Domain.SYS, Domain.FN))
    {
      try
      {
        if (tryRuleDiscovery(bindings))
        {
          return;
        }
      }
      catch (Exception e)
      {
      }
    }
    // An evaluable id with no rule found still counts as a plain reference.
    if (isEvaluableDomain(domain))
    {
      bindings.useReference(id);
      return;
    }
    if (domain.isDomain(Domain.TYPE))
    {
      try
      {
        // Uses Type.getType, not the active-or-deactivated lookup used in evaluation and analysis;
        // a failure falls through to the invalid report.
        bindings.useType(Type.getType(id.getOriginalKey()), TokenText.getLine(source));
        return;
      }
      catch (Exception e)
      {
        // unknown type, reported as invalid below
      }
    }
    // Unresolved ids still record their chain unless they are the base of a select, and are then
    // reported invalid.
    if (!baseOfSelect)
    {
      bindings.useIdChain(new IdChain(id));
    }
    bindings.invalid(id, source);
  }

  /**
   * Returns true for any CONSTANT rule: the rule name is recorded, a null value is flagged
   * invalid, yet the use is still recorded under the CONS domain by rule name.
   */
  private boolean tryConstantDiscovery(DiscoveryBindings bindings)
  {
    AppianScriptContext context = bindings.getAppianScriptContext();
    Rule rule = context.getExpressionEnvironment().getRuleRepository().getRuleById(id);
    if (rule != null)
    {
      RuleType ruleType = rule.getType();
      if (ruleType == RuleType.CONSTANT)
      {
        Value constantValue = getConstantValue(rule, context);
        bindings.ruleName(rule.getName(), rule.getContentId(), rule.getUuid(), TokenText.getLine(source));
        if (constantValue == null)
        {
          bindings.invalidConstant(id);
        }
        bindings.useConstant(new Id(Domain.CONS, rule.getName()));
        return true;
      }
    }
    return false;
  }

  private boolean tryRuleDiscovery(DiscoveryBindings bindings)
    throws ScriptException
  {
    // The rule baked in at construction takes precedence; the repository is queried only when it
    // is null.
    Rule r = rule;
    if (r == null)
    {
      AppianScriptContext context = bindings.getAppianScriptContext();
      RuleRepository ruleRepository = context.getExpressionEnvironment().getRuleRepository();
      r = ruleRepository.getRuleById(id);
    }
    if (r != null)
    {
      bindings.useReference(id);
      // When bindings can be made for the rule body, discovery recurses into the rule; otherwise
      // only the rule's name, ids and line are recorded.
      Optional<DiscoveryBindings> childBindings = Discovery.createBindingsForWithinRule(bindings);
      if (childBindings.isPresent())
      {
        r.discover(childBindings.get(), null);
      }
      else
      {
        bindings.ruleName(r.getName(), r.getContentId(), r.getUuid(), TokenText.getLine(source));
      }
      return true;
    }
    return false;
  }

  @Override
  public ResourceBoundCategory getResourceBoundCategory() {
    // Variable lookup is classed as not bound by I/O.
    return ResourceBoundCategory.NON_IO_BOUND;
  }

  @Override
  protected <T> void visitSelf(TreeVisitor<T> treeVisitor) {
    treeVisitor.visit(this);
  }

  @Override
  protected <T> void performPostVisitActions(TreeVisitor<T> treeVisitor) {
    treeVisitor.postVisitActions(this);
  }
}
