package com.torneno.core.expr.tree;

import com.torneno.core.Data;
import com.torneno.core.data.ContextReference;
import com.torneno.core.data.Referable;
import com.torneno.core.data.ReferableProvider;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.IdChain;
import com.torneno.core.expr.IdReferable;
import com.torneno.core.expr.TokenList;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.bind.DiscoveryBindings;
import com.torneno.core.expr.exceptions.AppianScriptException;
import com.torneno.core.expr.exceptions.ParseTreeException;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.signal.LiftedSelect;
import com.torneno.core.expr.signal.LiftedTree;
import com.torneno.core.expr.signal.Signal;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;
import com.google.common.collect.ObjectArrays;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

/**
 * A Select is an operation on the elements of the Value that is the result of "base" Tree.
 *
 * Examples:
 *
 * 1. A.b.c.d
 * 2. A[5].b."texas rangers"[12]
 * 3. f(A).b|c|d
 *
 * For convenience, A Select may serve as a Referable (i.e. ContextReference) but it need not be used that way.
 */
public final class Select extends Tree implements IsSelect, InformsClearObjectCache {
  /**
   * Always body[0]: the tree whose result the indices select from.
   */
  private final Tree base;
  /**
   * body[1..]. Empty, never null, when the body holds only the base.
   */
  private final Tree[] indices;

  /**
   * External facing constructor
   *
   * @param body
   *          - An array of trees where the first element is the base tree, and all other trees represent indices.
   *          <i>This argument is not cloned by the constructor so caution is advised when invoking this constructor.
   *          </i>
   */
  public Select(Tree[] body) {
    // The body must hold at least the base; an empty array fails at body[0].
    this(null, null, body);
  }

  private Select(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext, Tree[] body) {
    super(lexicalEvalPath, lexicalContext, null, body);
    base = body[0];
    // Copies, so later changes to the body array do not reach these indices. The body array itself
    // is not copied.
    indices = getIndices(body);
  }

  @Override
  protected Select defer0(EvalPath lexicalEvalPath, AppianScriptContext lexicalContext) {
    return new Select(lexicalEvalPath, lexicalContext, getBody());
  }

  @Override
  public StringBuilder appendBodyString(StringBuilder sb, final boolean includeComments) {
    Tree[] body = getBody();
    for (Tree element : body) {
      sb.append(element.toString(includeComments));
    }
    return sb;
  }

  @Override
  public void appendBodyTokens(TokenList tl, Tree[] body) {
    for (Tree element : body) {
      element.appendTokens(tl);
    }
  }

  @Override
  protected TokenList getPrependedBodyTokens(TokenList tl, Tree[] body) {
    tl.addAll(getBase().getPrependedSourceTokens());
    return tl;
  }

  @Override
  protected TokenList getAppendedBodyTokens(TokenList tl, Tree[] body) {
    // With no indices, the last body element is the base itself.
    tl.addAll(body[body.length - 1].getAppendedSourceTokens());
    return tl;
  }

  /**
   * Overrides Tree.appendIsolatedString(StringBuilder, boolean)
   */
  @Override
  public StringBuilder appendIsolatedString(StringBuilder sb, final boolean includeComments) {
    if (prependSource != null) {
      for (TokenText tt : prependSource) {
        String string = tt.toString(includeComments);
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
    return false;
  }

  @Override
  public Id getId() {
    return getBase().getId();
  }

  public Tree getBase() {
    return base;
  }

  public Tree[] getIndices() {
    return indices;
  }

  private Tree[] getIndices(Tree[] body) {
    return Arrays.copyOfRange(body, 1, body.length);
  }

  @Override
  public <T> Value<T> evalWrapped(final EvalPath evalPath, final AppianScriptContext context, final Tree[] body) {
    // Reads base and indices from the body argument rather than the fields, so the trees passed in
    // are the ones evaluated.
    Tree base = body[0];
    Tree[] indices = getIndices(body);
    /*
     * Evaluate all indices of this Select using the same EvalPath.
     */

    try {

      // Indices are evaluated first, all on the same path; the base is evaluated later, inside
      // eval, and only when needed.
      return eval(evalPath, context, evalChildren(evalPath, context, indices), base);
    } catch (ExpressionRuntimeException e) {
      // Runtime errors are re-spanned to this Select. Any other exception is wrapped, and its
      // message is kept only when it is non-empty.
      throw e.inSpan(this);
    } catch (Exception e) {
      String message = e.getMessage();
      if (message != null && message.length() > 0) {
        throw new AppianScriptException(e.getMessage(), e).inSpan(this);
      }
      throw new AppianScriptException(e).inSpan(this);
    }
  }

  /**
   * There are two possible evaluation strategies for a Select: as a Value or as a ContextReference.
   */
  private Value eval(final EvalPath evalPath, final AppianScriptContext context, final Value[] indices, Tree base) throws ScriptException {
    // A referable base that is not a signal is never evaluated here; the result is a context
    // reference that selects the indices when read or written.
    if (isValidReferable(base, context) && !(base instanceof Signal.SignalTree)) {
      return Type.CONTEXT_REFERENCE.valueOf(new ContextReference(new SelectReferable((ReferableProvider) base, indices, context), context));
    }

    Value baseValue;

    baseValue = base.eval(evalPath, context);

    try {
      // A type mismatch found while selecting is reported as a ParseTreeException.
      return Data.select(baseValue, indices, null, context.getSession());
    } catch (InvalidTypeException e) {
      // Here we throw a generic ParseTreeException. However, it would be nice to have a
      // ParseTreeException specific to ParseException (so we can detect this case at parse
      // time and throw a ParseException).
      // However, this case may not caught at parse time if the path involves fields discovered at
      // run-time. something like: "a.b.c" where b is a var but c is a field. or a[b]. (or a.b
      // f.x() where f's type isn't runtime).
      throw new ParseTreeException("Invalid type: " + e, e);
    }
  }

  @Override
  public boolean isValidReferable(AppianScriptContext context) {
    return isValidReferable(getBase(), context);
  }

  private boolean isValidReferable(Tree base, AppianScriptContext context) {
    return base instanceof ReferableProvider && ((ReferableProvider) base).isValidReferable(context);
  }

  @Override
  protected Object[] getData() {
    return new Object[] { getBase(), getIndices() };
  }

  @Override
  public void discover(DiscoveryBindings bindings) throws ScriptException {
    Tree base = getBase();
    // A Variable base is discovered with the true flag; any other base uses plain discovery.
    boolean baseIsVariable = base instanceof Variable;
    if (base != null) {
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

    if (baseIsVariable) {
      Variable baseVariable = (Variable) base;
      List<Id> chain = new ArrayList<>();
      chain.add(baseVariable.getId());

      // Extends the chain with leading string-literal indices only. For a with indices "b", "c",
      // 5, "d", the chain is a, b, c; it stops at the first non-literal or non-string index.
      for (int i = 0; i < indices.length && indices[i] instanceof Literal; i++) {
        Literal index = (Literal) indices[i];
        Value indexValue = index.getValue();
        if (!Type.STRING.equals(indexValue.getType())) {
          break;
        }
        chain.add(new Id((String) indexValue.getValue(), true));
      }
      // Registered even when no index qualifies, giving a chain of only the base id.
      bindings.useIdChain(new IdChain(chain.toArray(new Id[chain.size()])));
    }
  }

  @Override
  public Referable getReferable(AppianScriptContext context) {
    Tree base = getBase();
    if (base instanceof ReferableProvider) {
      ReferableProvider referable = (ReferableProvider) base;
      Value[] indices;
      try {
        // Indices are evaluated on a fresh EvalPath, not the caller's.
        indices = evalChildren(EvalPath.init(), context, getIndices());
      } catch (ScriptException e) {
        throw new ExpressionRuntimeException(e).inSpan(this);
      }
      return new SelectReferable(referable, indices, context);
    }
    // Only a ReferableProvider base can yield a reference.
    throw new ExpressionRuntimeException("Cannot create context reference of non-referable " + base);
  }

  public static final class SelectReferable implements Referable {

    /**
     * The referable
     */
    private final Referable referable;

    /**
     * An array of indices
     */
    private final Value[] indices;

    /**
     * The AppianScriptContext
     */
    private final AppianScriptContext appianScriptContext;

    private static final Value[] EMPTY_VALUES = new Value[0];

    /**
     * This method combines the specified referable and indices with any existing indices on the referable itself if it
     * is a SelectReferable. For example, a select a[2] on a variable A will return a SelectReferable with referable Id
     * A, and index 2. If this method is then called with the output of a[2] as referable and 1 as append index, the
     * output of that will be a SelectReferable with referable Id A and indices 2 and 1.
     */
    public static Referable composeReferable(final Referable referable, final Value... append) {
      // Unwrap any nested ContextReferences.
      Referable composeReferable = referable;
      // Strips every ContextReference wrapper so the check below sees the inner referable.
      while (composeReferable instanceof ContextReference) {
        composeReferable = ((ContextReference) composeReferable).getReferable();
      }
      if (composeReferable instanceof SelectReferable) {
        SelectReferable selectReferable = (SelectReferable) composeReferable;
        Value[] indices = selectReferable.indices;

        // Flattens nesting. The new referable points at the id of the existing select, and its
        // indices are the old ones followed by append. For example, indices [2] plus append [1]
        // give [2, 1].
        SelectReferable idReferableReferable = new SelectReferable(new IdReferable(selectReferable.getId(), composeReferable.getContext()), indices, append,
            selectReferable.getContext());
        return idReferableReferable;
      } else {
        return new SelectReferable(composeReferable, EMPTY_VALUES, append, composeReferable.getContext());
      }
    }

    /**
     * Concatenates indices then append, where either may be null, and clones every element. A null
     * element throws.
     */
    private SelectReferable(Referable referable, Value[] indices, Value[] append, AppianScriptContext appianScriptContext) {
      this.referable = referable;
      int indicesCount = indices != null ? indices.length : 0;
      int appendCount = append != null ? append.length : 0;

      Value[] result = new Value[indicesCount + appendCount];

      if (indicesCount > 0) {
        System.arraycopy(indices, 0, result, 0, indicesCount);
      }
      if (appendCount > 0) {
        System.arraycopy(append, 0, result, indicesCount, appendCount);
      }

      /*
       * Clone to ensure select referable does not share the same reference as others.
       */
      for (int i = 0; i < result.length; i++) {
        // Cloning keeps this referable's indices from sharing Value instances with the source
        // arrays.
        result[i] = result[i].clone();
      }

      this.indices = result;

      this.appianScriptContext = appianScriptContext;
    }

    /**
     * Constructor
     *
     * @param base
     *          - the referable
     * @param indices
     *          - an array of Values
     * @param appianScriptContext
     *          - the AppianScriptContext
     */
    public SelectReferable(ReferableProvider base, final Value[] indices, final AppianScriptContext appianScriptContext) {
      // Unlike the private constructor, the indices array is kept as given, not copied or cloned.
      this.referable = base.getReferable(appianScriptContext);
      this.indices = indices;
      this.appianScriptContext = appianScriptContext;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.torneno.core.data.Referable#getValue()
     */
    @Override
    public Value getValue() {
      if (appianScriptContext == null) {
        throw new NullPointerException("Null AppianScriptContext for setting value of ContextReference");
      }
      Value baseValueReference = referable.getValue();
      // The base may itself hold a reference; it is dereferenced before selecting.
      Value baseValue = baseValueReference.dereference();

      return Data.select(baseValue, indices, null, appianScriptContext.getSession());
    }

    /*
     * (non-Javadoc)
     *
     * @see com.torneno.core.data.Referable#getValueNoNullCast()
     */
    @Override
    public Value getValueNoNullCast() {
      if (appianScriptContext == null) {
        throw new NullPointerException("Null AppianScriptContext for setting value of ContextReference");
      }
      Value baseValueReference = referable.getValueNoNullCast();
      Value baseValue = baseValueReference.dereferenceNoNullCast();

      return Data.select(baseValue, indices, null, appianScriptContext.getSession());
    }

    /*
     * (non-Javadoc)
     *
     * @see com.torneno.core.data.Referable#dereference(int)
     */
    @Override
    public Object dereference(final int dereferences) {
      return dereference(dereferences, true);
    }

    /*
     * (non-Javadoc)
     *
     * @see com.torneno.core.data.Referable#dereferenceNoNullCast(int)
     */
    @Override
    public Object dereferenceNoNullCast(int dereferences) {
      return dereference(dereferences, false);
    }

    private Object dereference(final int dereferences, boolean honorNullCasting) {
      if (appianScriptContext == null) {
        throw new NullPointerException("Null AppianScriptContext for getting value of ContextReference");
      }
      // A count of zero or less returns this reference unresolved.
      if (dereferences <= 0) {
        return this;
      }
      Value result = honorNullCasting ? referable.getValue() : referable.getValueNoNullCast();
      // When the base holds a context reference, it is followed with one fewer dereference. If the
      // result is still a Referable, the count ran out, and this select's indices are appended to
      // it as a reference instead of selecting.
      if (result != null && Type.CONTEXT_REFERENCE.equals(result.getType())) {
        ContextReference contextReference = (ContextReference) result.getValue();
        Object o = honorNullCasting ? contextReference.dereference(dereferences - 1) : contextReference.dereferenceNoNullCast(dereferences - 1);
        if (o instanceof Referable) {
          return composeReferable((Referable) o, indices);
        }
        result = (Value) o;
      }

      return Data.select(result, indices, null, appianScriptContext.getSession());
    }

    /*
     * (non-Javadoc)
     *
     * @see com.torneno.core.data.Referable#dereference()
     */
    @Override
    public Value dereference() {
      // Dereferences up to the maximum depth and expects a Value back.
      return (Value) dereference(Value.MAX_DEREFERENCE_COUNT);
    }

    /*
     * (non-Javadoc)
     *
     * @see com.torneno.core.data.Referable#dereferenceNoNullCast()
     */
    @Override
    public Value dereferenceNoNullCast() {
      return (Value) dereferenceNoNullCast(Value.MAX_DEREFERENCE_COUNT);
    }

    /*
     * (non-Javadoc)
     *
     * @see com.torneno.core.data.Referable#setValue(com.torneno.core.expr.portable.Value)
     */
    @Override
    public Value setValue(final Value value) {
      return setValue(value, Optional.empty(), appianScriptContext, true);
    }

    @Override
    public Value setValueNoExternalWrites(Value value, Optional<Value[]> indices) {
      return setValue(value, indices, appianScriptContext, false);
    }

    private Value setValue(final Value value, Optional<Value[]> indices, AppianScriptContext appianScriptContext, boolean allowExternalWrites) {
      // A context stored on this referable always wins over the one passed in.
      if (this.appianScriptContext != null) {
        appianScriptContext = this.appianScriptContext;
      }

      if (appianScriptContext == null) {
        throw new NullPointerException("Null AppianScriptContext for setting value of ContextReference");
      }

      // Full path passed down: this select's indices followed by those from an outer select. For
      // example, [2] plus [1] gives [2, 1].
      final Value[] chainIndices = indices.isPresent() ? ObjectArrays.concat(this.indices, indices.get(), Value.class) : this.indices;

      // The base is read without null casting, so the update applies to its stored runtime value.
      Value baseValue = referable.getValueNoNullCast().dereferenceNoNullCast().getRuntimeValue();

      // Only this select's own indices locate the slot to update. External writes decide between
      // Value.update and Data.update.
      Value updatedValue = allowExternalWrites ? baseValue.update(appianScriptContext, value, this.indices)
          : Data.update(baseValue, this.indices, value, appianScriptContext);

      // Writes the updated base back to the underlying referable, always without external writes,
      // even when this call allowed them.
      Value updatedValueAfterNestedSetting = referable.setValueNoExternalWrites(updatedValue, Optional.of(chainIndices));
      return updatedValueAfterNestedSetting;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.torneno.core.data.Referable#getId()
     */
    @Override
    public Id getId() {
      return referable.getId();
    }

    /**
     * Get the array of Values
     *
     * @return
     *         - indices
     */
    public Value[] getIndices() {
      return indices;
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
      StringBuilder sb = new StringBuilder();
      sb.append(referable.toString());
      for (Value index : indices) {
        sb.append('[');
        sb.append(index);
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
    // A blank line is printed before the root only.
    if (level == 0) {
      out.println("");
    }
    // Indents by two dashes per nesting level.
    for (int i = 0; i < level; i++) {
      out.print("--");
    }
    out.print("> ");
    out.println(toString());
    getBase().dumpTree(out, level + 1);

    /*
     * Dump children
     */
    Tree[] body = getIndices();
    if (body != null) {
      for (int i = 0; i < body.length; i++) {
        body[i].dumpTree(out, level + 1);
      }
    }
  }

  /**
   * This Tree requires avoiding eager evaluation of its base.
   */
  @Override
  public Value eval(EvalPath evalPath, AppianScriptContext context, Value[] body) {
    // Evaluation always goes through evalWrapped, which evaluates the base lazily, so this path
    // must never run.
    throw new UnsupportedOperationException();
  }

  @Override
  protected LiftedTree lift(LiftedTree[] body, Id withBindingId, Id loadBindingId) {
    return new LiftedSelect(this, body, withBindingId, loadBindingId);
  }

}
