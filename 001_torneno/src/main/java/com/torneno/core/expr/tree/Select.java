package com.torneno.core.expr.tree;

import com.torneno.core.Data;
import com.torneno.core.data.ContextReference;
import com.torneno.core.data.Referable;
import com.torneno.core.data.ReferableProvider;
import com.torneno.core.data.SetValueResult;
import com.torneno.core.expr.AnnotationList;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.IdChain;
import com.torneno.core.expr.IdReferable;
import com.torneno.core.expr.LocalSideEffectListener;
import com.torneno.core.expr.SaveRequest;
import com.torneno.core.expr.TokenCollection;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.discovery.DiscoveryBindings;
import com.torneno.core.expr.exceptions.AppianScriptException;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.exceptions.ParseTreeException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.tree.visitor.TreeVisitor;
import com.torneno.core.util.PortableArrayUtils;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

/**
 * Represents the dot syntax operator in Appian Script.
 */
public final class Select extends Tree implements IsSelect, InformsClearObjectCache, AnnotationProvider, ReferableProvider {

  /**
   * Always body[0]; indices below hold body[1..], so a Select must be built with at least one
   * tree.
   */
  private final Tree base;
  private final Tree[] indices;
  private final AnnotationList annotations;

  public Select(TokenText source, Tree[] body, AnnotationList annotations) {
    this(null, null, source, body, annotations);
  }

  private Select(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext, TokenText source, Tree[] body,
                 AnnotationList annotations) {
    super(lexicalEvalPath, lexicalContext, source, body);
    // The body must be non-empty; an empty array fails here with an index exception.
    this.base = body[0];
    // A body of one tree gives an empty index array rather than null.
    this.indices = getIndices(body);

    // If the invocation AST has annotations directly on it, use those
    // otherwise, use the annotations defined on the base.
    AnnotationList baseAnnotations = (base instanceof AnnotationProvider) ?
        ((AnnotationProvider) base).getAnnotations() : null;
    // Annotations written on this select take precedence over those of the base; the base's are
    // used only when none are given here.
    this.annotations = AnnotationList.valueOf(annotations, baseAnnotations);
  }

  protected Select(Select copy, Type castType) {
    super(copy, castType);
    this.base = copy.base;
    this.indices = copy.indices;
    this.annotations = copy.annotations;
  }

  /**
   * Base and indices are taken from the new body; annotations are carried over from the copy.
   */
  private Select(Select copy, Tree[] body) {
    super(copy, body);
    this.base = body[0];
    this.indices = getIndices(body);
    this.annotations = copy.annotations;
  }

  @Override
  public AnnotationList getAnnotations() {
    return annotations;
  }

  @Override
  public Select withChildren(Tree[] body) {
    return new Select(this, body);
  }

  @Override
  public Select withCastType(Type castType) {
    if (sameCastType(castType)) {
      return this;
    } else {
      return new Select(this, castType);
    }
  }

  @Override
  protected Select defer0(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext) {
    // Rebuilds from the current body, so base and indices are taken afresh from body[0] and the
    // rest.
    return new Select(lexicalEvalPath, lexicalContext, source, getBody(), annotations);
  }

  @Override
  public StringBuilder appendBodyString(StringBuilder sb, boolean includeComments) {
    Tree[] body = getBody();
    for (Tree element : body) {
      sb.append(element.toString(includeComments));
    }
    return sb;
  }

  @Override
  public void appendBodyTokens(TokenCollection tl, Tree[] body) {
    for (Tree element : body) {
      element.appendTokens(tl);
    }
  }

  @Override
  protected TokenCollection getPrependedBodyTokens(TokenCollection tl, Tree[] body) {
    // Only the base's leading source tokens are prepended; the indices contribute none.
    tl.addAll(getBase().getPrependedSourceTokens());
    return tl;
  }

  @Override
  protected TokenCollection getAppendedBodyTokens(TokenCollection tl, Tree[] body) {
    // Trailing tokens come from the last body element, which is the base itself when there are no
    // indices.
    tl.addAll(body[body.length - 1].getAppendedSourceTokens());
    return tl;
  }

  @Override
  public StringBuilder appendIsolatedString(StringBuilder sb, boolean includeComments) {
    if (prependSource != null) {
      for (TokenText tt : prependSource) {
        String string = tt.toString(includeComments);
        // Tokens that render as null or empty text add nothing.
        if (string != null && string.length() > 0) {
          sb.append(string);
        }
      }
    }
    sb.append(getBase().toString(includeComments));
    if (appendSource != null) {
      for (TokenText tt : appendSource) {
        String string = tt.toString(includeComments);
        if (string != null && string.length() > 0) {
          sb.append(string);
        }
      }
    }
    return sb;
  }

  @Override
  public boolean getClearObjectCache() {
    // A select never asks for the object cache to be cleared.
    return false;
  }

  @Override
  public Id getId() {
    // The id is the base's id, so the selects on a and a.b.c report the same id.
    return getBase().getId();
  }

  public Tree getBase() {
    return base;
  }

  public Tree[] getIndices() {
    return indices;
  }

  private Tree[] getIndices(Tree[] body) {
    // Copies elements 1 to the end; a body of length n gives n - 1 indices.
    return Arrays.copyOfRange(body, 1, body.length);
  }

  private boolean isDot(Tree index) {
    Object token = index.getSource().getToken();
    // An index counts as dot syntax only if its source token is an Id marked as a dot; every other
    // index is treated as square brackets.
    return (token instanceof Id) && ((Id) token).isDot();
  }

  private SelectIndex[] createSelectIndices(Tree[] indices, Value[] evaluatedIndices) {
    SelectIndex[] result = new SelectIndex[indices.length];
    // evaluatedIndices must line up with indices one to one, the same length and order.
    for (int i = 0; i < indices.length; i++) {
      result[i] = new SelectIndex(isDot(indices[i]) ? SelectIndex.IndexType.DOT : SelectIndex.IndexType.SQUARE_BRACKETS,
        evaluatedIndices[i]);
    }
    return result;
  }

  @SuppressWarnings("rawtypes")
  @Override
  public <T> Value<T> evalWrapped(EvalPath evalPath, AppianScriptContext context, Tree[] body) {
    // Base and indices come from the body argument, not from the base and indices fields.
    Tree base = body[0];
    Tree[] indices = getIndices(body);
    try {
      // Every index is evaluated before the base is touched; a referable base is then wrapped, not
      // evaluated.
      Value[] evaluatedIndices = evalChildren(evalPath, context, indices);
      return eval(evalPath, context, createSelectIndices(indices, evaluatedIndices), base);
    } catch (ExpressionRuntimeException e) {
      // Don't wrap runtime exceptions, just add span information.
      // Will not wrap exceptions thrown in subexpressions.
      throw e.inSpan(this);
    } catch (Exception e) {
      String message = e.getMessage();
      // A null or empty message is left out so the new exception carries no blank text.
      if (message != null && message.length() > 0) {
        // Constant functions, for example, throw runtime exceptions without a message.
        // This checks for a message, and if there is none, it omits it from up top.
        throw new AppianScriptException(e.getMessage(), e).inSpan(this);
      } else {
        throw new AppianScriptException(e).inSpan(this);
      }
    }
  }

  /**
   * Evaluates the Select and returns a ContextReference if the base is a valid referable,
   * or the selected Value otherwise.
   *
   * @param base     the base Tree of the Select
   * @return a ContextReference to the Select of the given indices,
   *         or the Value indicated by the index values.
   * @throws ScriptException
   */
  private Value eval(EvalPath evalPath, AppianScriptContext context, SelectIndex[] indices, Tree base)
      throws ScriptException {
    // A referable base yields a context reference, which later reads or writes go through, not a
    // plain value.
    if (isValidReferable(base, context)) {
      return Type.CONTEXT_REFERENCE.valueOf(new ContextReference(
          new SelectReferable((ReferableProvider) base, indices, context, evalPath), context));
    } else {
      // Select on a non-referable, for example {x: 1,  y: 2}.x
      // or an empty base {}.nonexistentfield
      Value baseValue = base.eval(evalPath, context);
      try {
        return Data.select(baseValue, indices, null, context.getSession(), evalPath.isInsideSysRule());
      } catch (InvalidTypeException e) {
        // A type error during selection surfaces as a parse tree error with the cause kept.
        throw new ParseTreeException("Invalid type: " + e, e);
      }
    }
  }

  @Override
  public boolean isValidReferable(AppianScriptContext context) {
    return isValidReferable(getBase(), context);
  }

  @Override
  protected <T> void visitSelf(TreeVisitor<T> treeVisitor) {
    treeVisitor.visit(this);
  }

  private boolean isValidReferable(Tree base, AppianScriptContext context) {
    // A base that cannot provide a referable is never a valid referable.
    return (base instanceof ReferableProvider) ? ((ReferableProvider) base).isValidReferable(context) : false;
  }

  @Override
  protected Object[] getData() {
    return new Object[] { getBase(), getIndices() };
  }

  @Override
  public void discover(DiscoveryBindings bindings) throws ScriptException {
    Tree base = getBase();
    boolean baseIsVariable = base instanceof Variable;
    if (base != null) {
      // A variable base is discovered with the flag set to true; any other base uses the plain
      // discovery.
      if (baseIsVariable) {
        ((Variable) base).discover(bindings, true);
      } else {
        base.discover(bindings);
      }
    }
    Tree[] indices = getIndices();
    if (indices == null) {
      return;
    }
    for (Tree tree : indices) {
      tree.discover(bindings);
    }
    // The id chain is recorded only after the base and every index have been discovered, and only
    // for a variable base.
    if (baseIsVariable) {
      bindings.useIdChain(createIdChainFromBaseAndIndices(((Variable) base), indices));
    }
  }

  public IdChain getIdChain() {
    // Check the base
    Tree base = getBase();
    if (!(base instanceof Variable)) {
      // Only a variable base has an id chain; anything else gives null.
      return null;
    }

    // Walk the indices and populate the id chain
    Tree[] indices = getIndices();
    Variable baseVariable = (Variable) base;
    return createIdChainFromBaseAndIndices(baseVariable, indices);
  }

  private IdChain createIdChainFromBaseAndIndices(Variable base, Tree[] indices) {
    List<Literal> literalIndices = new ArrayList<>();
    // Stops at the first index that is not a Literal. For indices [Literal, Variable, Literal],
    // the chain holds only the first.
    for (int i = 0; i < indices.length; i++) {
      if (indices[i] instanceof Literal) {
        Literal index = (Literal) indices[i];
        literalIndices.add(index);
      } else {
        break;
      }
    }
    return new IdChain(base.getId(), literalIndices);
  }

  @Override
  public Referable getReferable(AppianScriptContext context, EvalPath evalPath) {
    Tree base = getBase();
    ReferableProvider referable;
    if (base instanceof ReferableProvider) {
      referable = (ReferableProvider) base;
    } else {
      // Unlike eval, this fails outright instead of falling back to a plain value.
      throw new ExpressionRuntimeException("Cannot create context reference of non-referable " + base);
    }
    SelectIndex[] indices;
    try {
      // Indices are evaluated again on every call, so each referable reflects their current
      // values.
      indices = createSelectIndices(getIndices(), evalChildren(evalPath, context, getIndices()));
    } catch (ScriptException e) {
      throw new ExpressionRuntimeException(e).inSpan(this);
    }
    return new SelectReferable(referable, indices, context, evalPath);
  }


  /**
   * This class represents a single index in a select operation.
   */
  public static final class SelectIndex {
    /**
     * Set only by the constructor; neither field is reassigned later.
     */
    private IndexType type;
    private Value value;

    public enum IndexType {
      DOT, SQUARE_BRACKETS, FN_INDEX, SYNTHETIC;
    }

    public IndexType getIndexType() {
      return type;
    }

    public Value getIndexValue() {
      return this.value;
    }

    public SelectIndex(IndexType type, Value value) {
      this.type = type;
      this.value = value;
    }

    @Override
    public String toString() {
      return value.toString();
    }
  }

  public static SelectIndex[] indicesFrom_synthetic(Value... values) {
    return indices(SelectIndex.IndexType.SYNTHETIC, values);
  }

  public static SelectIndex[] indicesFrom_indexFunction(Value... values) {
    return indices(SelectIndex.IndexType.FN_INDEX, values);
  }

  public static SelectIndex[] indicesFrom_squareBrackets(Value... values) {
    return indices(SelectIndex.IndexType.SQUARE_BRACKETS, values);
  }

  public static SelectIndex[] indicesFrom_dot(Value... values) {
    return indices(SelectIndex.IndexType.DOT, values);
  }

  /**
   * Every value gets the same index type; three values give three indices of that type.
   */
  public static SelectIndex[] indices(SelectIndex.IndexType type, Value... values) {
    SelectIndex[] indices = new SelectIndex[values.length];
    for (int i = 0; i < values.length; i++) {
      indices[i] = new SelectIndex(type, values[i]);
    }
    return indices;
  }

  private static Value[] selectIndicesToValues(SelectIndex[] indices) {
    // Keeps only the values and drops the index types.
    return Stream.of(indices).map(SelectIndex::getIndexValue).toArray(Value[]::new);
  }

  /**
   * This class represents a select operation
   * (expression.index1.index2.index3...index_n where index1..index_n are index
   * values) that can be set.
   */
  public static final class SelectReferable implements Referable {

    private final Referable referable;
    private final SelectIndex[] indices;
    private final AppianScriptContext appianScriptContext;
    private final boolean isInsideSysRule;

    /**
     * Shared empty prefix for referables that have no earlier indices.
     */
    private static final SelectIndex[] EMPTY_VALUES = new SelectIndex[0];

    private SelectReferable(Referable referable, SelectIndex[] indices, AppianScriptContext appianScriptContext,
        boolean isInsideSysRule) {
      this.referable = referable;
      this.indices = indices;
      this.appianScriptContext = appianScriptContext;
      this.isInsideSysRule = isInsideSysRule;
    }

    /**
     * This method is the best one to try first to use when constructing a SelectReferable
     * from client code.  If you have a Referable and some Values and want to get a SelectReferable,
     * this method attempts to "flatten" a series of SelectReferables that would otherwise be
     * created into a single SelectReferable.
     *
     * @param referable Object of type Referable to base the new SelectReferable on.
     * @param appendIndices Object of type Value[] . These are additional values that you want to append to the
     *                      SelectReferable.
     * @return A SelectReferable object.
     */
    public static SelectReferable composeReferable( Referable referable, Value... appendIndices ) {
      return composeReferable(referable, false, indicesFrom_synthetic(appendIndices));
    }

    /**
     * This method is the best one to try first to use when constructing a SelectReferable
     * from client code.  If you have a Referable and some Values and want to get a SelectReferable,
     * this method attempts to "flatten" a series of SelectReferables that would otherwise be
     * created into a single SelectReferable.
     *
     * @param referable Object of type Referable to base the new SelectReferable on.
     * @param isInsideSysRule true if the operation should be performed inside a system rule.
     * @param appendIndices Object of type Value[] . These are additional values that you want to append to the
     *                      SelectReferable.
     * @return A SelectReferable object.
     */
    public static SelectReferable composeReferable(Referable referable, boolean isInsideSysRule,
        Value... appendIndices ) {
      return composeReferable(referable, isInsideSysRule, indicesFrom_synthetic(appendIndices));
    }

    /**
     * This method is the best one to try first to use when constructing a SelectReferable
     * from client code.  If you have a Referable and some Values and want to get a SelectReferable,
     * this method attempts to "flatten" a series of SelectReferables that would otherwise be
     * created into a single SelectReferable.
     *
     * @param referable Object of type Referable to base the new SelectReferable on.
     * @param isInsideSysRule true if the operation should be performed inside a system rule.
     * @param appendIndices Object of type SelectIndex[] . These are additional indices that you want to append
     *                      to the SelectReferable.
     * @return A SelectReferable object.
     */
    public static SelectReferable composeReferable( Referable referable, boolean isInsideSysRule,
        SelectIndex... appendIndices ) {
      // Loops only to unwrap ContextReferences, however deeply nested; any other referable returns
      // on this pass.
      for (;;) {
        if (referable instanceof ContextReference) {
          ContextReference contextReference = (ContextReference) referable;
          referable = contextReference.getReferable();
          continue;
        }
        // Flattens nesting. For x[1] composed with 2, the result is one referable on x's id with
        // indices [1, 2], not a select wrapped in a select.
        if (referable instanceof SelectReferable) {
          SelectReferable selectReferable = (SelectReferable) referable;
          SelectIndex[] indices = selectReferable.indices;
          IdReferable idReferable = new IdReferable(selectReferable.getId(), referable.getContext());
          // The isInsideSysRule passed in wins over the flag held by the flattened referable.
          return new SelectReferable(idReferable, indices,
              appendIndices, selectReferable.getContext(), isInsideSysRule);
        }
        return new SelectReferable(referable, EMPTY_VALUES, appendIndices, referable.getContext(), isInsideSysRule);
      }
    }

    /**
     * Private constructor to create a SelectReferable based on an existing SelectReferable.
     *
     * @param referable
     *          Object of type Referable. This is the underlying reference.
     * @param oldIndices
     *          Object of type SelectIndex[]. These are the old indices.
     * @param newIndices
     *          Object of type SelectIndex[]. These are the new indices.
     * @param appianScriptContext
     *          Object of type AppianScriptContext. A copy of the script context
     *          used at creation time. Use this, not the one passed to the
     *          evaluator, which may be different.
     */
    private SelectReferable(
        Referable referable,
        SelectIndex[] oldIndices,
        SelectIndex[] newIndices,
        AppianScriptContext appianScriptContext,
        boolean isInsideSysRule) {
      this.referable = referable;
      // A null index array counts as empty.
      int count1 = (oldIndices != null) ? oldIndices.length : 0;
      int count2 = (newIndices != null) ? newIndices.length : 0;
      // Earlier indices come first, then the appended ones. With 2 old and 1 new the result has 3
      // indices.
      SelectIndex[] result = new SelectIndex[count1 + count2];
      if (count1 > 0) {
        System.arraycopy(oldIndices, 0, result, 0, count1);
      }
      if (count2 > 0) {
        System.arraycopy(newIndices, 0, result, count1, count2);
      }
      // With cloning on, each index is rebuilt with a cloned value and keeps its type.
      if (Value.isCloningEnabled()) {
        for (int i = 0; i < result.length; i++) {
          result[i] = new SelectIndex(result[i].getIndexType(), result[i].getIndexValue().clone());
        }
      }
      this.indices = result;
      this.appianScriptContext = appianScriptContext;
      this.isInsideSysRule = isInsideSysRule;
    }

    /**
     * Private constructor to create a SelectReferable that is based on the base, and indices.
     *
     * @param base
     *          Object of type ReferableProvider. Base (composed of Trees)
     * @param indices
     *          Object of type SelectIndex[]. These are the indices.
     * @param evalPath
     *          Object of type EvalPath.
     * @param appianScriptContext
     *          Object of type AppianScriptContext. A copy of the script context
     *          used at creation time. Use this, not the one passed to the
     *          evaluator, which may be different.
     */
    private SelectReferable( ReferableProvider base, SelectIndex[] indices,
        AppianScriptContext appianScriptContext, EvalPath evalPath ) {
      // Get the internal referable
      this.referable = base.getReferable( appianScriptContext, evalPath);
      this.indices = indices;
      this.appianScriptContext = appianScriptContext;
      // Whether this is inside a system rule is fixed from the eval path at creation.
      this.isInsideSysRule = evalPath.isInsideSysRule();
    }

    /**
     * Reads the attribute at all indices straight from the owning context without first building
     * the whole base value.
     */
    private Value getIdReferableAtIndices(IdReferable idReferable) {
      return idReferable.getContext().getAttributeOrNullAtIndices(
          idReferable.getId(),
          indices,
          appianScriptContext.getSession(),
          isInsideSysRule);
    }

    private Object dereferenceIdReferable(int count, boolean honorNullCasting, IdReferable idReferable) {
      Id id = idReferable.getId();
      if (idReferable.supportsOptimizedSelect()) {
        return getIdReferableAtIndices(idReferable);
      } else {
        // The variable may itself hold a context reference, which is followed for one fewer level
        // than asked.
        Value result = idReferable.getContext().getVariable(id);
        if (result != null && Type.CONTEXT_REFERENCE.equals(result.getType())) {
          ContextReference contextReference = (ContextReference) result.getValue();
          Object o = honorNullCasting ? contextReference.dereference(count - 1)
              : contextReference.dereferenceNoNullCast(count - 1);
          if (o instanceof Referable) {
            // Still a reference after those levels: the indices are appended and a referable comes
            // back, not a value.
            return composeReferable((Referable) o, isInsideSysRule, indices);
          } else {
            result = (Value) o;
          }
        }
        return Data.select(result, indices, null, appianScriptContext.getSession(), isInsideSysRule);
      }
    }

    @Override
    public Value getValue() {
      // The context is checked before any read is attempted.
      if (appianScriptContext == null) {
        throw new NullPointerException(
            "Null AppianScriptContext for setting value of ContextReference");
      } else if (referable instanceof IdReferable &&
          ((IdReferable)referable).supportsOptimizedSelect()) {
        return getIdReferableAtIndices(((IdReferable) referable));
      } else {
        // The base is fully dereferenced before the indices are applied.
        Value baseValue = referable.getValue().dereference();
        return Data.select(baseValue, indices, null, appianScriptContext.getSession(), isInsideSysRule);
      }
    }

    @Override
    public Value getValueNoNullCast() {
      if (appianScriptContext == null) {
        throw new NullPointerException(
            "Null AppianScriptContext for setting value of ContextReference");
      } else if (referable instanceof IdReferable &&
          ((IdReferable)referable).supportsOptimizedSelect()) {
        return getIdReferableAtIndices(((IdReferable) referable));
      } else {
        // Same as getValue, except no null casting happens along the chain.
        Value baseValue = referable.getValueNoNullCast().dereferenceNoNullCast();
        return Data.select(baseValue, indices, null, appianScriptContext.getSession(), isInsideSysRule);
      }
    }

    @Override
    public Object dereference(int count) {
      return dereference(count, true);
    }

    @Override
    public Object dereferenceNoNullCast(int count) {
      return dereference(count, false);
    }

    /**
     * Each level of reference followed uses up one from count.
     */
    private Object dereference(int count, boolean honorNullCasting) {
      if (appianScriptContext == null) {
        throw new NullPointerException(
            "Null AppianScriptContext for getting value of ContextReference");
      } else if (count <= 0) {
        // A count of zero or below returns this referable unchanged.
        return this;
      } else if (referable instanceof IdReferable) {
        return dereferenceIdReferable(count, honorNullCasting, ((IdReferable) referable));
      } else {
        // With count 1, a base holding another reference is followed with count 0, which returns a
        // referable and leads to a composed result.
        Value result = honorNullCasting ? referable.getValue() : referable.getValueNoNullCast();
        if (result != null && Type.CONTEXT_REFERENCE.equals(result.getType())) {
          ContextReference contextReference = (ContextReference) result.getValue();
          Object o = honorNullCasting ? contextReference.dereference(count - 1) :
            contextReference.dereferenceNoNullCast(count - 1);
          if (o instanceof Referable) {
            return composeReferable((Referable) o, isInsideSysRule, indices);
          } else {
            result = (Value) o;
          }
        }
        return Data.select(result, indices, null, appianScriptContext.getSession(), isInsideSysRule);
      }
    }

    @Override
    public Value dereference() {
      // Follows up to 100000 levels and casts the result, expecting a Value at the end of the
      // chain.
      return (Value) dereference(100000);
    }

    @Override
    public Value dereferenceNoNullCast() {
      return (Value) dereferenceNoNullCast(100000);
    }

    @Override
    public SetValueResult setValue(Value value, boolean currentSaveRequestNotNull,
        LocalSideEffectListener localSideEffectListener, SaveRequest saveRequest) {
      // A direct write allows external writes and adds no further indices.
      return setValue(value, Optional.empty(), appianScriptContext, true, currentSaveRequestNotNull,
          localSideEffectListener, saveRequest);
    }

    @Override
    public SetValueResult setValueNoExternalWrites(Value value, Optional<Value[]> indices,
        boolean currentSaveRequestNotNull, LocalSideEffectListener localSideEffectListener, SaveRequest saveRequest) {

      // Indices supplied by the caller are tagged as synthetic.
      return setValue(value, indices.map(Select::indicesFrom_synthetic), appianScriptContext, false,
          currentSaveRequestNotNull, localSideEffectListener, saveRequest);
    }

    /**
     * Sets the value at the specified index.
     *
     * @param value
     *          Object of type Value. This is the new value.
     * @param indices
     *          Object of type Optional<SelectIndex[]>. These are additional indices appended to this
     *          referable's indices.
     * @param appianScriptContext
     *          Object of type AppianScriptContext. Used only if no script context
     *          was captured at creation time.
     * @param allowExternalWrites
     *          Object of type boolean. True indicates that external writes are allowed,
     *          false indicates that they are not allowed.
     * @return The result of set value on the original referable.
     */
    private SetValueResult setValue(Value value, Optional<SelectIndex[]> indices, AppianScriptContext appianScriptContext,
        boolean allowExternalWrites, boolean currentSaveRequestNotNull, LocalSideEffectListener localSideEffectListener, SaveRequest saveRequest) {

      // The context captured at creation takes precedence; the argument is used only when none was
      // captured.
      if (this.appianScriptContext != null) {
        // Prefer the context captured at creation time
        appianScriptContext = this.appianScriptContext;
      }
      if (appianScriptContext == null) {
        throw new NullPointerException(
            "Null AppianScriptContext for setting value of ContextReference");
      }
      // Update the referable that we wrap.
      SelectIndex[] fullIndices;
      // The full path is this referable's indices followed by the extra ones. Own [a] plus extra
      // [b] gives [a, b].
      if(indices.isPresent()) {
        fullIndices = PortableArrayUtils.appendAllInto(
                this.indices,
                indices.get(),
                new SelectIndex[PortableArrayUtils.allLength(this.indices, indices.get())]);
      } else {
        fullIndices = this.indices;
      }
      // The whole base is read without null casting and fully dereferenced, so the new value can
      // be merged into it.
      Value baseValue = referable.getValueNoNullCast().dereferenceNoNullCast().getRuntimeValue();
      // Only this referable's own indices place the new value inside the base; the extra indices
      // are not applied here.
      Value updatedValue = allowExternalWrites ? baseValue.update(
          appianScriptContext,
          value,
          Stream.of(this.indices).map(SelectIndex::getIndexValue).toArray(Value[]::new)) :
        Data.update(
            baseValue,
            Stream.of(this.indices).map(SelectIndex::getIndexValue).toArray(Value[]::new),
            value,
            appianScriptContext);

      // The wrapped referable receives the whole updated base, with the full index path showing
      // where the write landed.
      SetValueResult nestedSetValueResult = referable.setValueNoExternalWrites(
              updatedValue,
              Optional.of(Select.selectIndicesToValues(fullIndices)),
              currentSaveRequestNotNull,
              localSideEffectListener,
              saveRequest);

      // If the wrapped referable was replaced, a new select over the replacement keeps the same
      // indices, so the caller holds a referable that points at the new location.
      if (referable == nestedSetValueResult.getTransformedReferable()) {
        return new SetValueResult<>(nestedSetValueResult.getTransformedNewValue(), this);
      } else {
        SelectReferable replacementSelectReferable = new SelectReferable(
                (Referable) nestedSetValueResult.getTransformedReferable(), this.indices,
                appianScriptContext, isInsideSysRule);
        return new SetValueResult<>(nestedSetValueResult.getTransformedNewValue(), replacementSelectReferable);
      }
    }

    @Override
    public Id getId() {
      return referable.getId();
    }

    /**
     * Returns the internal array, not a copy.
     */
    public SelectIndex[] getIndices() {
      return indices;
    }

    @Override
    public String toString() {
      StringBuilder sb = new StringBuilder();
      sb.append(referable.toString());
      // Every index prints in square brackets, whatever its index type.
      for (SelectIndex index : indices) {
        sb.append('[');
        sb.append(index.getIndexValue());
        sb.append(']');
      }
      return sb.toString();
    }

    @Override
    public AppianScriptContext getContext() {
      return appianScriptContext;
    }
  }

  @Override
  public void dumpTree(PrintStream out, int level) {
    // The root of a dump starts on a new line.
    if (level == 0) {
      out.println("");
    }
    for (int i = 0; i < level; i++) {
      out.print("--");
    }
    out.print("> ");
    out.println(toString());
    getBase().dumpTree(out, level + 1);
    Tree[] body = getIndices();
    if (body != null) {
      for (int i = 0; i < body.length; i++) {
        body[i].dumpTree(out, level + 1);
      }
    }
  }

  @Override
  public Value eval(EvalPath evalPath, AppianScriptContext context, Value[] body) {
    // Evaluation goes only through evalWrapped; pre-evaluated children are not supported.
    throw new UnsupportedOperationException();
  }

  @Override
  protected <T> void performPostVisitActions(TreeVisitor<T> treeVisitor) {
    treeVisitor.postVisitActions(this);
  }

}
