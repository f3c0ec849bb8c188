package com.torneno.core.expr.tree;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.data.ContextReference;
import com.torneno.core.data.LiveSave;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.InvalidVariableScriptException;
import com.torneno.core.expr.ParseId;
import com.torneno.core.expr.SaveCompleted;
import com.torneno.core.expr.SaveEvent;
import com.torneno.core.expr.SaveRequest;
import com.torneno.core.expr.SaveRequestListener;
import com.torneno.core.expr.TokenList;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.Tree;
import com.torneno.core.expr.signal.IntegrityUtil;
import com.torneno.core.expr.signal.LiftedSave;
import com.torneno.core.expr.signal.LiftedTree;
import com.torneno.core.expr.signal.SignalIntegrityViolation;
import com.torneno.core.expr.signal.SignalRegistry;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.exceptions.SaveOperatorRuntimeException;
import com.torneno.suiteapi.common.exceptions.AppianException;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;

import javax.script.ScriptException;

import org.apache.log4j.Logger;

/**
 * The save operator.
 */
public final class SaveOperator extends Tree implements IsSpecialFunction, InformsClearObjectCache {

  private static final Logger LOG = Logger.getLogger(SaveOperator.class);
  /**
   * Null for the infix operator form and set when backing a save() call. isSaveOperator(),
   * printing and cache clearing all depend on it.
   */
  private final Save saveFunctionTree;

  /**
   * Creates a save operator backing the given save function.
   * @param saveFunctionTree the save function this operator belongs to
   * @param body the operands of the save; must not be null
   */
  public SaveOperator(Save saveFunctionTree, Tree ... body) {
    this(saveFunctionTree, null, body);
  }

  /**
   * Will represent a normal save operator.
   * @param source
   * @param body
   */
  public SaveOperator(TokenText source, Tree ... body) {
    this(null, source, body);
  }

  private SaveOperator(Save saveFunctionTree, TokenText source, Tree ... body) {
    super(source, body);
    // Checked after super(), so a null body still reaches the Tree constructor first.
    Preconditions.checkNotNull(body, "Invalid count of elements : null");
    this.saveFunctionTree = saveFunctionTree;
  }

  public boolean isSaveOperator() {
    return saveFunctionTree == null;
  }

  @Override
  public boolean getClearObjectCache() {
    // The operator form never clears the cache. The function form follows its function: true for
    // save, false for saveaoscache.
    return saveFunctionTree == null ? false : saveFunctionTree.getClearObjectCache();
  }

  @Override
  public StringBuilder appendBodyString(StringBuilder sb, boolean includeComments) {
    // The function form prints as the original function call, not as operator syntax.
    if (saveFunctionTree != null) {
      return saveFunctionTree.appendBodyString(sb, includeComments);
    }

    final Tree[] body = getBody();
    sb.append(body[0].toString(includeComments));
    final TokenText source = getSource();
    // Operands are joined by the operator's source token. For example, a body of [x, y] prints as
    // x, then the token, then y.
    for (int i=1; i<body.length; i++) {
      sb.append(source.toString(includeComments)).append(body[i].toString(includeComments));
    }
    return sb;
  }

  @Override
  public void appendBodyTokens(TokenList tl, Tree[] body) {
    if (saveFunctionTree != null) {
      saveFunctionTree.appendBodyTokens(tl, body);
      return;
    }

    body[0].appendTokens(tl);
    final TokenText source = getSource();
    for (int i=1; i<body.length; i++) {
      tl.add(source);
      body[i].appendTokens(tl);
    }
  }

  /**
   * Adds the source tokens prepended to the first operand.
   */
  @Override
  protected TokenList getPrependedBodyTokens(TokenList tl, Tree[] body) {
    // Assumes a non-empty body. Only the first operand's leading tokens are used.
    tl.addAll(body[0].getPrependedSourceTokens());
    return tl;
  }

  /**
   * @see #getPrependedBodyTokens
   */
  @Override
  protected TokenList getAppendedBodyTokens(TokenList tl, Tree[] body) {
    tl.addAll(body[body.length-1].getAppendedSourceTokens());
    return tl;
  }

  /**
   * Evaluate this operator.
   */
  @Override
  public final Value eval0(EvalPath evalPath, AppianScriptContext context) throws ScriptException {
    return eval(evalPath, context, getBody());
  }

  /**
   * Evaluate this operator.
   */
  @Override
  public Value eval(EvalPath evalPath, AppianScriptContext context, Tree[] body) throws ScriptException {
    Tree toTree = body[0];
    // Sets the type only when none is set, marking the target as a save target without overriding
    // an existing type.
    if (toTree.getOutputType() == null) {
      toTree.setOutputType(Type.SAVE);
    }
    // Save ID for exception messages
    ParseId parseId = getParseId(context);

    // Outside save mode nothing is evaluated. The deferred SaveTree is returned and runs later.
    if (!context.isSaveMode()) {
      // Create a SaveTree but don't execute yet.
      SaveTree saveTree = new SaveTree(evalPath, this, Type.SAVE, context);

      // return it wrapped in a value.
      return Type.SAVE_TREE.valueOf(saveTree);
    }

    // The catch order matters. Save errors pass through with only the span added. Other Appian
    // errors are wrapped once with the parse id. Anything else is wrapped twice.
    try {
      return evalSaveMode(context, body, toTree, evalPath);
    } catch (SaveOperatorRuntimeException se) {
      throw se.inSpan(this);
    } catch (AppianRuntimeException are) {
      throw new SaveOperatorRuntimeException(are, parseId).inSpan(this);
    } catch (Exception ee) {
      throw new SaveOperatorRuntimeException(new AppianRuntimeException(new AppianException(ee)), parseId).inSpan(this);
    }
  }

  private Value evalSaveMode(AppianScriptContext context, Tree[] body, Tree toTree, EvalPath evalPath) throws ScriptException {
    // Eval the target property
    Value to;
    try {
      to = toTree.eval(evalPath, context);
    } catch (InvalidVariableScriptException isve) {
      // An invalid save binding in the target is reported as a save binding error
      if (Save.SAVE_VALUE.equals(isve.getInvalidVariable())) {
        throw new ExpressionRuntimeException(isSaveOperator()
                ? ErrorCode.INVALID_SAVE_BINDING_IN_LEFT_SIDE
                : ErrorCode.INVALID_SAVE_BINDING_IN_FIRST_ARGUMENT, String.valueOf(toTree));
      }
      throw isve;
    }
    // A variant list is condensed first, so that a list of save trees or references held in it can
    // reach the typed branches below.
    if (Type.LIST_OF_VARIANT.equals(to.getType())) {
      to = Value.condenseList((Value[]) to.getValue(), context);
    }
    if (Type.LIST_OF_SAVE_TREE.equals(to.getType())) {
      // It's a List of SaveTree.
      SaveTree[] supplementedLeftTrees = (SaveTree[]) to.getValue();
      final int length = supplementedLeftTrees.length;
      // Each target tree is replaced in place with itself combined with the right-hand operands.
      for (int i = 0; i < length; i++) {
        // Supplement each tree with the right-hand operands
        Tree[] fromTrees = new Tree[body.length - 1];
        System.arraycopy(body, 1, fromTrees, 0, body.length - 1);
        supplementedLeftTrees[i] = supplementedLeftTrees[i].combine(evalPath, this, fromTrees, context);

      }
      return context.after(evalPath, this, Type.LIST_OF_SAVE_TREE.valueOf(supplementedLeftTrees));
    } else if (Type.SAVE_TREE.equals(to.getType())) {
      SaveTree leftTree = (SaveTree) to.getValue();
      Tree[] fromTrees = new Tree[body.length - 1];
      System.arraycopy(body, 1, fromTrees, 0, body.length - 1);
      SaveTree supplementLeftTree = leftTree.combine(evalPath, this, fromTrees, context);
      return context.after(evalPath, this, Type.SAVE_TREE.valueOf(supplementLeftTree));
    } else {
      // Wrap each right operand in a SaveTree
      List<SaveTree> fromSaveTrees = new ArrayList<SaveTree>();
      final int size = body.length - 1;
      for (int i = 0; i < size; i++) {
        Tree tree = body[i + 1];
        // An operand that is already a SaveTree is reused as is. Otherwise the operator form and
        // the function form wrap it differently.
        SaveTree from = tree instanceof SaveTree
                // already treated special e.g. save(x, save(x,1))
                ? (SaveTree) tree
              // if this is being called from the save operator, each of the right
              // trees is treated as a potential save() call
              : isSaveOperator()
                ? new SaveTreeFromSaveOperator(evalPath, tree, null, context)
                : new SaveTree(evalPath, tree, null, context);
        fromSaveTrees.add(from);
      }
      Object saveValue = to.getValue();
      // what's being saved
      if (to.isNull()) {
        return Type.SAVE.nullValue();
      }
      if (saveValue instanceof ContextReference) {
        // a single context reference
        final SaveTree[] from = fromSaveTrees.toArray(new SaveTree[fromSaveTrees.size()]);
        LiveSave liveSave = new LiveSave((ContextReference)saveValue, from);
        return context.after(evalPath, this, Type.CONTEXT_REFERENCE.valueOf(liveSave));
      } else if (saveValue instanceof ContextReference[]) {
        // context reference list
        final SaveTree[] from = fromSaveTrees.toArray(new SaveTree[fromSaveTrees.size()]);
        final ContextReference[] saveValues = (ContextReference[]) saveValue;
        LiveSave[] liveSaves = new LiveSave[saveValues.length];
        for(int i = 0; i < liveSaves.length; i++) {
          liveSaves[i] = new LiveSave(saveValues[i], from);
        }
        return context.after(evalPath, this, Type.LIST_OF_CONTEXT_REFERENCE.valueOf(liveSaves));
      } else {
        // we tried to save to something that isn't a context reference
        throw new ExpressionRuntimeException(ErrorCode.SAVE_OPERATOR_LEFT, String.valueOf(to.getType()));
      }
    }
  }

  /**
   * The result of processing a save request: the processed value and whether
   * a save was triggered.
   */
  public static class ProcessedSaveRequest {

    private final Value saveValue;
    private final boolean triggered;

    public ProcessedSaveRequest(Value saveValue, boolean triggered) {
      this.saveValue = saveValue;
      this.triggered = triggered;
    }

    public boolean isTriggered() {
      return triggered;
    }

    public Value getValue() {
      return saveValue;
    }

  }

  /**
   * The processed result is discarded. True comes only from a SaveCompleted thrown during
   * processing. The request is swapped in and then always restored, keeping the current listener.
   */
  public static boolean processSaveRequest(SaveRequest saveRequest, AppianScriptContext context) {
    // recompute the eval path
    EvalPath evalPath = (EvalPath) saveRequest.getTrapId();
    // find the destination
    Object saveInto = context.findSaveInto(evalPath);
    // backup context and restore after processing
    SaveRequest oldSaveRequest = context.getSaveRequest();
    SaveRequestListener oldListener = context.getSaveRequestListener();
    try {
      context.setSaveRequest(saveRequest, oldListener);
      processSaveRequest(evalPath, context, null, saveInto);
    } catch (SaveCompleted sc) {
      return true;
    } finally {
      // restore the previous save request
      context.setSaveRequest(oldSaveRequest, oldListener);
    }
    return false;
  }

  /**
   * Processes the active save request if it targets the given eval path, assigning the request's value
   * to the context references being saved into.
   *
   * @param evalPath the evaluation path of the save
   * @param context the scope context
   * @param parseId the parse id of the save operator
   * @param saveInto the value or tree to save into
   *
   * @return returns a {@link ProcessedSaveRequest} instance that indicates whether a save was triggered
   * @throws SaveOperatorRuntimeException if the save request is invalid (i.e. the save target is neither
   *           an LValue nor null)
   */
  public static ProcessedSaveRequest processSaveRequest(EvalPath evalPath, AppianScriptContext context,
          ParseId parseId, Object saveInto) {
    try {
      // saveInto that is neither a Value nor a Tree leaves both arguments null. A matching request
      // is then marked handled without writing anything.
      Value save = (saveInto instanceof Value) ? (Value) saveInto : null;
      Tree saveValueTree = (saveInto instanceof Tree) ? (Tree) saveInto : null;
      return processSaveRequest0(evalPath, context, parseId, save, saveValueTree);
    } catch (SaveOperatorRuntimeException se) {
      // additional wrapping is pointless
      throw se;
    } catch (AppianRuntimeException are) {
      // wrap with parseId
      throw new SaveOperatorRuntimeException(are, parseId);
    } catch (SignalIntegrityViolation v) {
      // rethrow the signal exception directly
      throw v;
    } catch (Exception ex) {
      // otherwise, wrap the exception inside an AppianRuntimeException and a SaveOperatorRuntimeException
      throw new SaveOperatorRuntimeException(new AppianRuntimeException(new AppianException(ex)), parseId);
    }
  }

  /** @see #processSaveRequest(EvalPath, AppianScriptContext, ParseId, Object) */
  private static ProcessedSaveRequest processSaveRequest0(EvalPath evalPath, AppianScriptContext context,
          ParseId parseId, Value save, Tree saveValueTree) throws ScriptException {

    // check for active SaveRequest
    SaveRequest saveRequest = context.getSaveRequest();
    // Top level means no current save request is set. Nested calls made while the value tree is
    // evaluated skip the trap id match.
    boolean isTopLevelSave = context.getCurrentSaveRequest() == null;

    if (saveRequest == null || (isTopLevelSave && !saveRequest.isTrapIdMatch(evalPath, parseId))) {
      // no matching save request, nothing to write
      return new ProcessedSaveRequest(save, false);
    }

    // Only a top-level save evaluates the value tree. Nested saves act only on an already known
    // value.
    if (isTopLevelSave && saveValueTree != null) {

      Value processedValue = null;

      // we don't have a value so we evaluate the value tree, then process it immediately
      SaveRequest oldSaveRequest = context.getCurrentSaveRequest();
      // Marks evaluation as nested so that inner saves see a current request. The previous value
      // is restored in finally, even on failure.
      context.setCurrentSaveRequest(saveRequest);
      boolean triggered = false;

      try {
        processedValue = saveValueTree.eval(evalPath, context);
        triggered = SaveTree.processSaveTreeInSaveValue(evalPath, context, processedValue, parseId);
      } finally {
        context.setCurrentSaveRequest(oldSaveRequest);
      }

      // An inner save already wrote. The request is marked handled, and the call reports not
      // triggered with the evaluated value.
      if (triggered) {
        // this might have triggered a save inside
        return handle(false, processedValue, saveRequest, isTopLevelSave, context);
      }

      // the evaluated target must be an LValue or null
      if (processedValue != null) {
        Type processedValueType = processedValue.getType();
        // The evaluated target must be an LValue or null. Any other non-null value is an invalid
        // save target.
        if (!processedValueType.isLValueType() && !processedValue.isNull()) {
          throw new SaveOperatorRuntimeException(new ExpressionRuntimeException(ErrorCode.INVALID_SAVE_INTO, String
              .valueOf(processedValue)), parseId);
        }
        // a context reference is processed as the save target
        if (save == null && Type.CONTEXT_REFERENCE.equals(processedValueType)) {
          // The recursive call runs with the current request restored and no value tree. It is
          // therefore top level again and goes straight to assignment.
          return processSaveRequest(evalPath, context, parseId, processedValue);
        }
      }

    }

    // No target to write into. The request is still marked handled at top level, and the call
    // reports not triggered.
    if (save == null) {
      // nothing to save into
      return handle(false, save, saveRequest, isTopLevelSave, context);
    }

    // Assign the saved value to the appropriate location
    final Value assignValue = saveRequest.getAssignValue();

    // If the save target is a context reference LValue, we set the value
    if (save.getType().isLValueContextReferenceType()) {

      Object saveValue = save.getValue();

      if (saveValue instanceof ContextReference) {
        // Modify the appropriate destination
        ContextReference valueReference = (ContextReference) saveValue;
        processContextReferenceValue(evalPath, valueReference, assignValue, saveRequest, parseId, context);
      } else if (saveValue instanceof ContextReference[]) {
        // modify a list of destinations
        ContextReference[] valueReferences = (ContextReference[]) saveValue;
        for (ContextReference valueReference : valueReferences) {
          processContextReferenceValue(evalPath, valueReference, assignValue, saveRequest, parseId, context);
        }
      }

      // it changed
      return handle(true, save, saveRequest, isTopLevelSave, context);

    } else if (save.getType().isLValueType()) {
      // A valid LValue type that is not a context reference: return back as-is
      return handle(false, save, saveRequest, isTopLevelSave, context);
    } else if (save.isNull()) {
      // An attempt to write to null. Ignore and return null
      return handle(false, save, saveRequest, isTopLevelSave, context);
    } else {
      // An attempt to write a non-null value to something that's not an LValue.
      throw new SaveOperatorRuntimeException(new ExpressionRuntimeException(ErrorCode.INVALID_SAVE_INTO, String
          .valueOf(save)), parseId);
    }
  }

  /**
   * Assigns the value to the given context reference and notifies the save request, the save request
   * listener and, when using a lifted parse, the signal registry.
   */
  private static void processContextReferenceValue(EvalPath evalPath, ContextReference saveValue, Value assignValue,
          SaveRequest saveRequest, ParseId parseId, AppianScriptContext context) {
    Value value;
    try {
      // The old value is read before the write. If it cannot be read, a null value is used so that
      // the save still proceeds.
      value = saveValue.dereferenceNoNullCast(evalPath, context);
    } catch (Exception e) {
      LOG.debug("Existing save value is invalid, fallback to null. ", e);
      value = Type.NULL.nullValue();
    }
    // save the value immediately
    saveValue.setValue(evalPath, assignValue, context);
    // read back the saved value
    Value savedValue = saveValue.dereferenceNoNullCast(evalPath, context);
    // the event holds clones so callers cannot mutate the state
    SaveEvent sideEffect = new SaveEvent(evalPath,
            parseId == null ? null : parseId.toString(),
            null,
            value == null ? null : value.clone(),
            savedValue == null ? null : savedValue.clone(),
            saveValue, context);
    // record the applied save on the request
    saveRequest.onAppliedSave(sideEffect);
    // external save request listeners
    SaveRequestListener saveRequestListener = context.getSaveRequestListener();
    if (saveRequestListener != null) {
      saveRequestListener.onSave(sideEffect);
    }

    // If we are using a lifted parse, process the signals.
    if (context.usingLiftedParse()) {
      // need to set the save request to null
      context.setSaveRequest(null, null);
      final SignalRegistry registry;
      try {
        // register and assert the newly added signals
        registry = context.getSignalRegistry();
        if (registry != null) {
          registry.onSaveEvent(sideEffect);
          if (context.usingLiftedParse()) {
            IntegrityUtil.assertAndLogSignals(context, "Save");
          }
        }
      } finally {
        // restore the save request back
        context.setSaveRequest(saveRequest, saveRequestListener);
      }
    }
  }

  private static ProcessedSaveRequest handle(boolean handle, Value processedValue, SaveRequest saveRequest,
          boolean isTopLevelSave, AppianScriptContext context) {
    // only a top-level save marks the save request as handled
    if (isTopLevelSave) {
      saveRequest.handled(context);
    }
    // return the processed value
    return new ProcessedSaveRequest(processedValue, handle);
  }

  /**
   * The save operator cannot be evaluated with pre-evaluated parameters.
   */
  @Override
  public Value eval(EvalPath evalPath, AppianScriptContext context, Value[] body) throws ScriptException {
    // Always throws, because the operator needs its operands as unevaluated trees.
    throw new ExpressionRuntimeException("Invalid save operator");
  }

  @Override
  public LiftedTree lift(LiftedTree[] body, Id withBindingId, Id loadBindingId) {
    return new LiftedSave(this, body, withBindingId, loadBindingId);
  }

}
