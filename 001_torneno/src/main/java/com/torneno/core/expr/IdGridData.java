/*
 * Builds a flat, depth-first list of tree-grid rows from a nested value, where each row is a
 * dictionary returned by a caller-supplied formatter expression. eval seeds a State for the root
 * entry and repeatedly calls asHigherOrderFunction. Each call pops one State, derives the row's
 * key, display names, key path and flags, and asks the formatter for the row. It then pushes the
 * children of any row the formatter marks open, in reverse, so rows come out parent first and then
 * children in key order. A row limit stops the traversal, and the number of rows left out is
 * returned with the rows. When a row's container is a RecordMap, the row also gets an
 * isValueChanged flag, looked up from the record type's fields or relationships.
 */
package com.torneno.core.expr;

import com.torneno.core.Constants;
import com.torneno.core.Data;
import com.torneno.core.data.Dictionary;
import com.torneno.core.data.HiddenAttributes;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.data.RecordFieldData;
import com.torneno.core.data.RecordMap;
import com.torneno.core.data.RecordRelationshipData;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.fn.keys.Keys;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.environment.ExpressionEnvironment;
import com.torneno.core.expr.portable.string.MessageFormatter;
import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.util.BundleUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IdGridData extends Function {
  private static final Logger LOG = LoggerFactory.getLogger(IdGridData.class);

  public static final String FN_NAME = "idgriddata";
  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

  private static final String BUNDLE_NAME = "appian.system.scripting-functions.resource_appian_internal";

  /**
   * Parameter names passed to the formatter, in the same order as the args array built for each
   * row; change both together or the formatter binds values to the wrong names.
   */
  private static final String[] ARG_NAMES = new String[] { "index", "value", "level", "open",
      "numChildren", "displayName", "fullDisplayName", "currentPath", "anyType",
      "isEditableOrAllowed" };
  /**
   * Key added to a formatted row when its container is a RecordMap; it holds whether that field or
   * relationship was changed.
   */
  static final String IS_VALUE_CHANGED = "isValueChanged";

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
    // Arguments are: 0 the inputs, 1 the index of the root entry, 2 the formatter function Id, 3
    // the label shown in place of values that are not allowed, optional 4 display keys that
    // replace the root's keys, and optional 5 a row limit.
    check(value, 4, 6);
    Evaluable<?> formatterFn = DefaultEvaluable.resolve((Id) value[2].getValue(), context);
    String nonEditableLabel = (String) value[3].getValue();

    State initialState = new State();
    initialState.inputs = unwrapVariant(value[0]);
    initialState.index = unwrapVariant(value[1]);
    initialState.depth = 0;
    // Root rows evaluate the formatter at position 3 of this call's path, and each child extends
    // its parent's path with its own position, so every row gets a distinct path.
    initialState.formatterFnEvalPath = evalPath.addPosition(3);
    // An empty parent path marks the root, so its fullDisplayName gets no leading dot.
    initialState.parentPath = new Variant[] {};
    initialState.parentFullName = "";

    if (value.length > 4) {
      // Override keys apply to the root level only; child States leave them null and use their
      // container's own keys.
      initialState.overrideKeys = value[4];
    }

    // Detecting a RecordMap on the root container lets root rows carry isValueChanged.
    addRecordMapToStateOrNull(initialState, unwrapVariant(value[0]));

    // Without a sixth argument there is no effective limit.
    final int rowLimit = value.length > 5 ? unwrapVariant(value[5]).intValue() : Integer.MAX_VALUE;

    Deque<State> stack = new LinkedList<>();
    stack.push(initialState);

    List<Dictionary> results = new ArrayList<>();

    int truncatedRows = 0;
    // Each pass emits exactly one row, so results never exceed rowLimit; States still on the stack
    // when the loop stops are counted as truncated below.
    while (!stack.isEmpty() && results.size() < rowLimit) {
      truncatedRows += asHigherOrderFunction(context, results, formatterFn, nonEditableLabel, stack, rowLimit);
    }

    Value<?> resultsValue = Type.LIST_OF_DICTIONARY.valueOf(results.toArray(Dictionary.EMPTY_LIST));
    ImmutableDictionary limitedOutput = new ImmutableDictionary(new String[]{"results", "truncatedRows"},
    new Value[]{resultsValue, Type.INTEGER.valueOf(truncatedRows + stack.size()) });
    return Type.MAP.valueOf(limitedOutput);
  }

  /**
   * Pops one item off the stack, computes its row and adds it to results, and
   * pushes its child rows onto the stack if the row is expanded (ie open = true),
   * without exceeding rowLimit.
   * @return The number of child rows of the popped row that were not pushed
   *         because of the row limit; 0 if the row has no children or is collapsed.
   * @throws ScriptException
   */
  private int asHigherOrderFunction(AppianScriptContext context, List<Dictionary> results,
      Evaluable formatterFn, String nonEditableLabel, Deque<State> stack, int rowLimit) throws ScriptException {
    State currentState = stack.pop();

    Value index = currentState.index;
    Value inputs = unwrapVariant(currentState.inputs);

    Value inputKeys = null;
    // If the container's keys cannot be read, inputKeys stays null and the index itself is used as
    // the key below.
    try {
      inputKeys = Keys.getKeys(inputs);
    } catch (Exception e) {} // ignore it

    // A non-empty key list is indexed by the row's index to get its key (children receive 1-based
    // indexes); otherwise the index itself selects the entry.
    Value currentInputKey = (!Value.isNull(inputKeys) &&
        inputKeys.getType().isListType() &&
        inputKeys.getLength() > 0) ?
            Data.select(inputKeys, new Value[] { index }, null, context) :
              index;

    // Override keys change only the shown name; the value is still selected by the input key.
    Value currentDisplayKey = currentState.overrideKeys != null ?
        Data.select(currentState.overrideKeys, new Value[] { index }, null, context) :
          currentInputKey;

    // Integer display keys are list positions: they are shown as [n] and joined to the parent
    // without a dot.
    boolean isArrayElement = Type.INTEGER.isType(currentDisplayKey.getType());

    Value inputValue = Data.select(currentState.inputs, new Value[] { currentInputKey }, null,
        context.getSession());

    // anyType is true only when the selected value is itself a Variant inside a record-based
    // container.
    boolean isAnyType = inputValue.getType() == Type.VARIANT &&
        inputs.getType().getFoundation() == Type.RECORD;

    final Value unwrappedInputValue = unwrapVariant(inputValue);
    // Values under the @attributes key or of save type are replaced by the label, so the formatter
    // never receives them and the child count is taken from the label instead.
    boolean isEditableOrAllowed = isAllowed(currentInputKey.getValue(), unwrappedInputValue);
    final Value value = isEditableOrAllowed ? unwrappedInputValue : Type.STRING.valueOf(nonEditableLabel);

    int numChildren = 0;
    try {
      // Any failure to read keys leaves 0, so the row is treated as a leaf.
      numChildren = Keys.getKeys(value).getLength();
    } catch (Exception e) { } // ignore it

    boolean isListType = unwrappedInputValue.getType().isListType();

    String rawDisplayName = currentDisplayKey.toString();
    String wrappedDisplayName = isArrayElement ? "[" + rawDisplayName + "]" : rawDisplayName;
    // Only list values get the item count suffix, built from the raw value's type but the shown
    // value's child count.
    String displayName = isListType ? getDisplayNameWithItemCount(context.getLocale(), wrappedDisplayName, numChildren) : wrappedDisplayName;
    boolean addDot = currentState.parentPath.length > 0 && !isArrayElement;
    // Example: with parent name order and key items this gives order.items; a child at index 2
    // then gives order.items[2].
    String fullDisplayName =  currentState.parentFullName + (addDot ? "." : "") + wrappedDisplayName;
    // A fresh array for each row, because all children share this array as their parentPath;
    // writing into the parent's array would overwrite a sibling's last element.
    Variant[] currentPath = Arrays.copyOf(currentState.parentPath, currentState.parentPath.length+1);
    currentPath[currentPath.length-1] = new Variant(currentInputKey);
    Value levelArg = Type.INTEGER.valueOf(currentState.depth);
    // open is always passed as false; the formatter's returned expandCollapse.open decides whether
    // children are shown.
    Value openArg = Type.BOOLEAN.valueOf(Constants.BOOLEAN_FALSE);
    Value numChildrenArg = Type.INTEGER.valueOf(numChildren);
    Value displayNameArg = Type.STRING.valueOf(displayName);
    Value fullDisplayNameArg = Type.STRING.valueOf(fullDisplayName);
    Value currentPathArg = Type.LIST_OF_VARIANT.valueOf(currentPath);
    Value anyTypeArg = Type.BOOLEAN.valueOf(isAnyType ? Constants.BOOLEAN_TRUE : Constants.BOOLEAN_FALSE);
    Value isEditableOrAllowedArg = Type.BOOLEAN.valueOf(isEditableOrAllowed ? Constants.BOOLEAN_TRUE : Constants.BOOLEAN_FALSE);
    Value[] args = new Value[] { index, value, levelArg, openArg, numChildrenArg, displayNameArg, fullDisplayNameArg, currentPathArg, anyTypeArg, isEditableOrAllowedArg };
    Dictionary formatted = formatRow(currentState, formatterFn, args, rawDisplayName, context);
    results.add(formatted);

    // Leaf rows return before expandCollapse is read, so the formatter need not supply it for
    // them.
    if (numChildren == 0) {
      return 0;
    }
    // For rows with children, the formatter's result must hold an expandCollapse dictionary with a
    // boolean open entry.
    Dictionary expandCollapse = (Dictionary) unwrapVariant(formatted.get("expandCollapse")).getValue();
    Value openValue = expandCollapse.get("open");

    if (!openValue.booleanValue()) {
      return 0;
    }

    // Push as many child rows onto the stack as the row limit allows
    int availableRows = rowLimit - results.size();
    // Example: with limit 10, 7 rows emitted including this one and 5 children, 3 are pushed and 2
    // are reported as truncated.
    int numChildrenToPush = Math.min(numChildren, availableRows);
    // Pushing from the last child down leaves child 1 on top, so children follow their parent in
    // order; only the first numChildrenToPush children are kept.
    for (int idx = numChildrenToPush - 1; idx >= 0; idx--) {
      State newState = new State();
      // The child keeps the value as selected, possibly still a Variant; it is unwrapped when
      // popped.
      newState.inputs = inputValue;
      newState.index = Type.INTEGER.valueOf(idx + 1);
      newState.depth = currentState.depth + 1;
      newState.parentPath = currentPath;
      newState.parentFullName = fullDisplayName;
      newState.formatterFnEvalPath = currentState.formatterFnEvalPath.addPosition(idx);
      // Children get record change flags only if this row's value is a RecordMap.
      addRecordMapToStateOrNull(newState, unwrappedInputValue);
      stack.push(newState);
    }

    return numChildren - numChildrenToPush;
  }

  /**
   * Formats display name with singular/plural item count.
   *
   * <p>
   *   The returned string is "displayName (count text)", where the count text
   *   comes from the singular bundle entry for 1 item and the plural one otherwise.
   * </p>
   *
   * <p>
   *   Convenience method that encapsulates localization of text
   *   to support singular/plural item counts and the concatenation into
   *   a single string.
   * </p>
   * @param locale Locale
   * @param displayName Name of the item or array index
   * @param numChildren Count of items
   * @return Combined string of displayName with pluralization
   */
  private String getDisplayNameWithItemCount(final Locale locale, final String displayName, final int numChildren) {
    // The singular text is used only for exactly one item; zero uses the plural pattern, formatted
    // with the count.
    final ResourceBundle bundle = ResourceBundle.getBundle(BUNDLE_NAME, locale);
    String itemCountString;
    if (numChildren == 1) {
      itemCountString = BundleUtils.getText(bundle,"sysrule.expd_sailLocalVariables_gridDataFormatter.itemCount.single");
    } else {
      String bundlePattern = BundleUtils.getText(bundle,"sysrule.expd_sailLocalVariables_gridDataFormatter.itemCount.multiple");
      MessageFormatter messageFormatter = MessageFormatter.of(bundlePattern, locale);
      itemCountString = messageFormatter.format(numChildren);
    }
    return displayName + " (" + itemCountString + ")";
  }

  /**
   * currentName is the raw input key, so a display key from the override list does not affect this
   * check.
   */
  private boolean isAllowed(Object currentName, Value inputValue) {
    Type type = inputValue.getType();
    return !"@attributes".equals(currentName) &&
        type != Type.SAVE && type != Type.LIST_OF_SAVE;
  }

  /**
   * One pending row. overrideKeys is set only for the root, and recordMap only when the container
   * value is a RecordMap.
   */
  private static class State {
    Value inputs;
    Value index;
    int depth;
    EvalPath formatterFnEvalPath;
    Variant[] parentPath;
    String parentFullName;
    Value overrideKeys;
    RecordMap recordMap;
  }

  /**
   * Peels nested Variants until a non-Variant or null value remains; a null reference is returned
   * as is.
   */
  private Value unwrapVariant(Value value) {
    while (value != null && !value.isNull() && value.getType().isVariant()) {
      value = (Variant)value.getValue();
    }
    return value;
  }

  private static Dictionary formatRow(State state, Evaluable<?> formatterFn, Value<?>[] formatterArgs, String rawDisplayName, AppianScriptContext context) throws ScriptException {
    // The formatter runs in a child context whose parent is the caller's context.
    AppianScriptContext childContext = AppianScriptContextBuilder.init()
        .parent(context).build();

    Dictionary formatted = (Dictionary) formatterFn
        .eval(state.formatterFnEvalPath, ARG_NAMES, formatterArgs, childContext).getValue();

    return addValueChangedIfRecordMapField(state, rawDisplayName, formatted, context.getExpressionEnvironment());
  }

  /**
   * Sets recordMap to null when the value is not a RecordMap, so each State reflects its own
   * container.
   */
  private static void addRecordMapToStateOrNull(State state, Value<?> value) {
    Object obj = value.getValue();
    state.recordMap = obj instanceof RecordMap ? (RecordMap) obj : null;
  }

  /**
   * fieldName is the row's raw display name, which at the root may come from the override keys.
   */
  private static Dictionary addValueChangedIfRecordMapField(State state, String fieldName, Dictionary rowFormat, ExpressionEnvironment expressionEnvironment) {
    if (state.recordMap != null) {
      boolean isChanged = isRecordMapFieldChanged(state.recordMap, fieldName, expressionEnvironment);
      rowFormat = rowFormat.set(IS_VALUE_CHANGED, Variant.toVariant(Type.getBooleanValue(isChanged)));
    }
    return rowFormat;
  }

  /**
   * Matches the name against either a field UUID or a field name and checks the first match's
   * UUID. If no field matches, the name is tried as a relationship. A missing record type or lack
   * of privilege counts as unchanged.
   */
  private static boolean isRecordMapFieldChanged(RecordMap recordMap, String fieldName, ExpressionEnvironment expressionEnvironment) {
    String recordTypeUuid = recordMap.getRecordTypeUuid();
    try {
      RecordFieldData[] recordFieldsData = expressionEnvironment
          .getRecordTypeFacade()
          .getRecordFieldsData(recordTypeUuid);

      Optional<String> fieldUuidOpt = Arrays.stream(recordFieldsData)
          .filter(fieldData -> fieldData.getUuid().equals(fieldName) || fieldData.getFieldName().equals(fieldName))
          .map(RecordFieldData::getUuid)
          .findFirst();

      return fieldUuidOpt
          .map(fieldUuid -> HiddenAttributes.isKeyChanged(recordMap, fieldUuid))
          .orElseGet(() -> isRecordRelationshipFieldChanged(recordMap, recordTypeUuid, fieldName, expressionEnvironment));

    } catch (ObjectNotFoundException | InsufficientPrivilegesException e) {
      LOG.debug("Unable to get record fields data on the record type " + recordTypeUuid, e);
    }

    return false;
  }

  private static boolean isRecordRelationshipFieldChanged(RecordMap recordMap, String recordTypeUuid, String relationshipFieldName, ExpressionEnvironment expressionEnvironment) {
    try {
      RecordRelationshipData[] recordRelationshipData = expressionEnvironment
          .getRecordTypeFacade()
          .getRecordRelationshipsData(recordTypeUuid);

      // Same matching as for fields, by relationship UUID or name; no match counts as unchanged.
      Optional<String> relationshipUuidOpt = Arrays.stream(recordRelationshipData)
          .filter(relationshipData -> relationshipData.getUuid().equals(relationshipFieldName)
              || relationshipData.getRelationshipName().equals(relationshipFieldName))
          .map(RecordRelationshipData::getUuid)
          .findFirst();

      return relationshipUuidOpt
          .map(relationshipUuid -> HiddenAttributes.isKeyChanged(recordMap, relationshipUuid))
          .orElse(false);
    } catch (ObjectNotFoundException | InsufficientPrivilegesException e) {
      LOG.debug("Unable to get record relationships data on the record type " + recordTypeUuid, e);
    }
    return false;
  }

}
