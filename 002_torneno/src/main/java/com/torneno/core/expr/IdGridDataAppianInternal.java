/*
 * Flattens a nested input into a list of row dictionaries, one for each visited entry. eval
 * resolves three caller-supplied functions (formatter, keys and count) and seeds a work stack with
 * the root entry. asHigherOrderFunction then takes one State at a time: it names the entry, asks
 * the count function how many children it has, and lets the formatter build the row. It queues the
 * children only when that row's expandCollapse.open flag is true. The next entry is always at the
 * front of the stack, so rows come out in depth-first pre-order, with each child directly after
 * its parent.
 */
package com.torneno.core.expr;

import com.torneno.core.data.Dictionary;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.tree.Index;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;

/**
 * Walks nested inputs depth-first, formats each visited entry with the given
 * formatter function and collects the results in a single list.
 */
public class IdGridDataAppianInternal extends Function {

  public static final String FN_NAME = "idgriddata_appian_internal";
  public static final Id FN_ID = new Id(Domain.FN, FN_NAME);

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
    // Six arguments are required: the inputs, the starting index, the ids of the formatter, keys
    // and count functions, and the label shown for entries that cannot be edited.
    super.check(value, 6);

    List<Dictionary> results = Lists.newArrayList();

    Evaluable<?> formatterFn = DefaultEvaluable.resolve((Id)value[2].getValue(), context);
    Evaluable<?> keysFn = DefaultEvaluable.resolve((Id)value[3].getValue(), context);
    Evaluable<?> countFn = DefaultEvaluable.resolve((Id)value[4].getValue(), context);
    FlatteningFunctions flatteningFunctions = new FlatteningFunctions(formatterFn, keysFn, countFn);
    // Separate evalPaths for each of the higher order functions
    EvalPath formatterFnEvalPath = evalPath.addPosition(3);
    EvalPath keysFnEvalPath = evalPath.addPosition(4);
    EvalPath countFnEvalPath = evalPath.addPosition(5);

    // This label replaces the value of any entry that isAllowed rejects.
    String nonEditableLabel = (String) value[5].getValue();

    State initialState = new State();
    initialState.inputs = unwrapVariant(value[0]);
    initialState.index = unwrapVariant(value[1]);
    initialState.depth = 0;
    initialState.formatterFnEvalPath = formatterFnEvalPath;
    initialState.keysFnEvalPath = keysFnEvalPath;
    initialState.countFnEvalPath = countFnEvalPath;
    // The root starts with an empty path and an empty full name, so its display name gets no
    // leading dot.
    initialState.parentPath = new Variant[0];
    initialState.parentFullName = "";

    // The linked list serves as a stack: entries are removed from index 0 and children are
    // inserted at index 0.
    List<State> stack = Lists.newLinkedList();
    stack.add(initialState);

    // Each pass handles exactly one entry, and the loop ends once no queued children remain.
    while (stack.size() > 0) {
      try {
        // Every entry gets its own synthetic push, and the finally block pops it, so the context
        // stays balanced even when a function throws.
        context.pushSyntheticFunctionEval(FN_ID);
        asHigherOrderFunction(evalPath, context, results, flatteningFunctions, nonEditableLabel, stack);
      } finally {
        context.popSyntheticFunctionEval();
      }
    }
    return Type.LIST_OF_DICTIONARY.valueOf(results.toArray(new Dictionary[0]));
  }

  private void asHigherOrderFunction(EvalPath evalPath, AppianScriptContext context, List<Dictionary> results, FlatteningFunctions flatteningFunctions,
      String nonEditableLabel, List<State> stack) throws ScriptException {
    State currentState = stack.remove(0);

    Value index = currentState.index;
    Value inputs = unwrapVariant(currentState.inputs);

    // Keys come from the container that holds this entry, not from the entry itself.
    Value keys = flatteningFunctions.getKeysFn().eval(currentState.keysFnEvalPath, new String[] {"input"}, new Value[] {inputs}, context);
    Object currentName = index.getValue();
    if (keys != null && keys.getValue() != null) {
      Object[] keysArr = (Object[]) keys.getValue();
      // Without keys the index itself is the name. Indices are 1-based
      if (keysArr.length > 0) {
        // Indices are 1-based, so with keys {"a","b"} an index of 2 selects "b".
        int idx = ((Number) index.getValue()).intValue() - 1;
        currentName = keysArr[idx];
      }
    }

    Value currentNameValue = null;
    String displayName = currentName != null ? currentName.toString() : "";
    boolean isArray = false;
    // An Integer name means positional access and is shown as "[2]". Any other name is cast to
    // String.
    if (currentName instanceof Integer) {
      isArray = true; // used for dot notation
      currentNameValue = Type.INTEGER.valueOf(((Number) currentName).intValue());
      displayName = "[" + currentName + "]";
    } else {
      currentNameValue = Type.STRING.valueOf((String) currentName);
    }

    String addedDotNotation = displayName;
    // Under a parent whose full name is "a", a keyed child "b" becomes "a.b" and a positional
    // child 3 becomes "a[3]". The root has an empty parent path, so it never gets a dot.
    if (currentState.parentPath != null && currentState.parentPath.length > 0 && !isArray) {
      addedDotNotation = "." + addedDotNotation;
    }
    String fullDisplayName = currentState.parentFullName + addedDotNotation;

    // The copy gives each entry its own path array. Children receive this array as parentPath and
    // copy it again before appending, so siblings never write into a shared array.
    Variant[] currentPath = Arrays.copyOf(currentState.parentPath, currentState.parentPath.length + 1);
    currentPath[currentPath.length - 1] = new Variant(currentNameValue);

    // Indexing the container by the resolved name yields this entry's value.
    Value inputValue = new Index().eval(evalPath, context, new Value[] {currentState.inputs, currentNameValue});
    // This test has to run before unwrapping, because afterwards the variant type is gone.
    boolean isAnyType = inputValue.getType() == Type.VARIANT && inputs.getType().getFoundation() == Type.RECORD; // any type only if base is a
                                                                                                                  // record type
    inputValue = unwrapVariant(inputValue);

    int numChildren = 0;
    // The count function runs on the unwrapped entry value, and its numeric result becomes the
    // number of children to queue.
    Value currKeys = flatteningFunctions.getCountFn().eval(currentState.countFnEvalPath, new String[] {"inputValue"}, new Value[] {inputValue}, context);
    numChildren = ((Number) currKeys.getValue()).intValue();

    boolean isEditable = true;
    // Entries named "@attributes", and entries holding SAVE or LIST_OF_SAVE values, are shown with
    // the label, marked not editable, and never expanded.
    if (!isAllowed(currentName, inputValue)) {
      numChildren = 0; // can't edit these types
      inputValue = Type.STRING.valueOf(nonEditableLabel);
      isEditable = false;
    }

    String[] argNames = {"index", "value", "level", "open", "numChildren", "displayName", "fullDisplayName", "currentPath", "anyType", "isEditable"};
    Value indexArg = index;
    Value valueArg = inputValue;
    Value levelArg = Type.INTEGER.valueOf(currentState.depth);
    // open is always passed as false; only the formatter's returned expandCollapse decides whether
    // to descend.
    Value openArg = Type.BOOLEAN.valueOf(Type.BOOLEAN_FALSE);
    Value numChildrenArg = Type.INTEGER.valueOf(numChildren);
    Value displayNameArg = Type.STRING.valueOf(displayName);
    Value fullDisplayNameArg = Type.STRING.valueOf(fullDisplayName);
    Value currentPathArg = Type.LIST_OF_VARIANT.valueOf(currentPath);
    Value anyTypeArg = Type.BOOLEAN.valueOf(isAnyType ? Type.BOOLEAN_TRUE : Type.BOOLEAN_FALSE);
    Value isEditableArg = Type.BOOLEAN.valueOf(isEditable ? Type.BOOLEAN_TRUE : Type.BOOLEAN_FALSE);
    // Argument values are matched to argNames by position, so the two arrays must stay in the same
    // order.
    Value[] args = {indexArg, valueArg, levelArg, openArg, numChildrenArg, displayNameArg, fullDisplayNameArg, currentPathArg, anyTypeArg, isEditableArg};

    // The formatter runs in a fresh child of the current context.
    AppianScriptContext childContext = AppianScriptContextBuilder.init().parent(context).build();
    Dictionary formatted = (Dictionary) flatteningFunctions.getFormatterFn().eval(currentState.formatterFnEvalPath, argNames, args, childContext).getValue();
    results.add(formatted);

    // The formatter's result must carry an expandCollapse dictionary (possibly wrapped in
    // variants) whose open entry is a boolean Value.
    Dictionary expandCollapse = (Dictionary) unwrapVariant((Value) formatted.get("expandCollapse")).getValue();
    Value openValue = (Value) expandCollapse.get("open");
    // Children are pushed onto the front of the stack in reverse order so they are processed in order
    if (numChildren > 0 && openValue.booleanValue()) {
      // With three children, the loop inserts 3, then 2, then 1 at the front, so the stack reads
      // 1, 2, 3 ahead of the parent's remaining siblings. The child index is 1-based, while the
      // eval paths are extended with the 0-based idx.
      for (int idx = numChildren - 1; idx >= 0; idx--) {
        State newState = new State();
        newState.inputs = inputValue;
        newState.index = Type.INTEGER.valueOf(idx + 1);
        newState.depth = currentState.depth + 1;
        newState.parentPath = currentPath;
        newState.parentFullName = fullDisplayName;
        newState.keysFnEvalPath = currentState.keysFnEvalPath.addPosition(idx);
        newState.countFnEvalPath = currentState.countFnEvalPath.addPosition(idx);
        newState.formatterFnEvalPath = currentState.formatterFnEvalPath.addPosition(idx);
        stack.add(0, newState);
      }
    }
  }

  private boolean isAllowed(Object currentName, Value inputValue) {
    Type type = inputValue.getType();
    return !currentName.equals("@attributes") &&
    type != Type.SAVE && type != Type.LIST_OF_SAVE;
  }

  /**
   * Peels nested variant layers until the value is not a variant. A null reference or a null value
   * is returned as it is.
   */
  private Value unwrapVariant(Value value) {
    while (value != null && !value.isNull() && value.getType().isVariant()) {
      value = (Variant) value.getValue();
    }
    return value;
  }

  /**
   * One pending entry: the container holding it, its 1-based index there, its depth, one eval path
   * for each function, and its parent's path and full display name.
   */
  private static class State {
    Value inputs;
    Value index;
    int depth;
    EvalPath countFnEvalPath;
    EvalPath keysFnEvalPath;
    EvalPath formatterFnEvalPath;
    Variant[] parentPath;
    String parentFullName;
  }

  // Holds the resolved evaluables
  private static class FlatteningFunctions {
    private final Evaluable<?> formatterFn;
    private final Evaluable<?> keysFn;
    private final Evaluable<?> countFn;

    public FlatteningFunctions(Evaluable<?> formatterFn, Evaluable<?> keysFn, Evaluable<?> countFn) {
      this.formatterFn = formatterFn;
      this.keysFn = keysFn;
      this.countFn = countFn;
    }

    public Evaluable<?> getFormatterFn() {
      return formatterFn;
    }

    public Evaluable<?> getKeysFn() {
      return keysFn;
    }

    public Evaluable<?> getCountFn() {
      return countFn;
    }
  }
}
