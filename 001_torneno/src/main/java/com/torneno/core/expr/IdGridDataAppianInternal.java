/*
 * Turns a nested value into a flat list of tree-grid rows in parent-before-children order, each
 * row a dictionary returned by a caller-supplied formatter. eval seeds a State for the root entry
 * and calls asHigherOrderFunction until the work list is empty. Each call takes the first State,
 * derives the row's key, display names, key path and flags, and evaluates the formatter. When the
 * formatter reports the row open and it has children, their States are inserted at the front of
 * the list. There is no row limit, so every open row's children are visited.
 */
package com.torneno.core.expr;

import com.torneno.core.Constants;
import com.torneno.core.Data;
import com.torneno.core.data.Dictionary;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.fn.keys.Keys;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.string.MessageFormatter;
import com.torneno.util.BundleUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

public class IdGridDataAppianInternal extends PublicFunction {

    public static final String FN_NAME = "idgriddata_appian_internal";
    public static final Id FN_ID = new Id(Domain.FN, FN_NAME);

    private static final String BUNDLE_NAME = "appian.system.scripting-functions.resource_appian_internal";

    @Override
    public Value eval(
            EvalPath baseEvalPath,
            Value[] value,
            AppianScriptContext context
    ) throws ScriptException {

        // Arguments are: 0 the inputs, 1 the index of the root entry, 2 the formatter function Id,
        // 3 the label shown in place of values that are not allowed, and optional 4 display keys
        // that replace the root's keys.
        check(value, 4, 5);

        Evaluable<?> formatter = DefaultEvaluable.resolve((Id) value[2].getValue(), context);
        String nonEditableAnyTypeName = (String) value[3].getValue();

        State initialState = new State();
        initialState.inputs = unwrapVariant(value[0]);
        initialState.index = unwrapVariant(value[1]);
        initialState.depth = 0;
        // The root evaluates the formatter at position 3 of this call's path, and children extend
        // their parent's path with their own position.
        initialState.formatterFnEvalPath = baseEvalPath.addPosition(3);
        initialState.parentPath = new Variant[] {};
        initialState.parentFullName = "";

        if (value.length > 4) {
            // Override keys apply only to the root; child States leave them null.
            initialState.overrideKeys = value[4];
        }

        // Used as a stack: rows are taken from index 0 and children are inserted at index 0.
        List<State> stack = new LinkedList<>();
        stack.add(initialState);

        List<Dictionary> results = new ArrayList<>();

        // Each pass emits one row; the loop ends once no open row has unvisited children.
        while (stack.size() > 0) {
            asHigherOrderFunction(context, results, formatter, nonEditableAnyTypeName, stack);
        }

        return Type.LIST_OF_DICTIONARY.valueOf(results.toArray(new Dictionary[0]));
    }

    private void asHigherOrderFunction(AppianScriptContext context, List<Dictionary> results, Evaluable formatter,
                                       String nonEditableAnyTypeName, List<State> stack) throws ScriptException {
        State currentState = stack.remove(0);

        Value index = currentState.index;
        Value inputs = unwrapVariant(currentState.inputs);

        Value inputKeys = null;
        try {
            inputKeys = Keys.getKeys(inputs);
        } catch (Exception e) {} // ignore it

        // A non-empty key list is indexed by the row's index (children receive 1-based indexes);
        // if keys are missing or cannot be read, the index itself selects the entry.
        Value currentInputKey = (!Value.isNull(inputKeys) && inputKeys.getType().isListType()
                && inputKeys.getLength() > 0)
                ? Data.select(inputKeys, new Value[]{index}, null, context)
                : index;

        // Override keys change only the shown name; the value is still selected by the input key.
        Value currentDisplayKey = currentState.overrideKeys != null
                ? Data.select(currentState.overrideKeys, new Value[]{index}, null, context)
                : currentInputKey;

        // Integer display keys are list positions, shown as [n] and joined to the parent without a
        // dot.
        boolean isArrayElement = Type.INTEGER.isType(currentDisplayKey.getType());

        Value currentInputValue = Data.select(
                currentState.inputs,
                new Value[]{currentInputKey},
                null,
                context.getSession()
        );

        // True only when the selection is itself a Variant inside a record-based container.
        boolean isAnyType = currentInputValue.getType() == Type.VARIANT
                && inputs.getType().getFoundation() == Type.RECORD;

        final Value unwrappedInputValue = unwrapVariant(currentInputValue);
        // Values under @attributes or of save type are replaced by the label, and the child count
        // is then taken from the label.
        boolean isEditableOrAllowed = isAllowed(currentInputKey.getValue(), unwrappedInputValue);
        final Value value = isEditableOrAllowed ? unwrappedInputValue : Type.STRING.valueOf(nonEditableAnyTypeName);

        int numChildren = 0;
        try {
            // Any failure to read keys leaves 0, making the row a leaf.
            numChildren = Keys.getKeys(value).getLength();
        } catch (Exception e) { } // ignore it

        boolean isListType = unwrappedInputValue.getType().isListType();

        String rawDisplayName = currentDisplayKey.toString();
        String wrappedDisplayName = isArrayElement ? "[" + rawDisplayName + "]" : rawDisplayName;
        String displayName = isListType ? getDisplayNameWithItemCount(context.getLocale(), wrappedDisplayName, numChildren) : wrappedDisplayName;
        boolean addDot = currentState.parentPath.length > 0 && !isArrayElement;
        // Example: with parent name order and key items this gives order.items; a child at index 2
        // then gives order.items[2].
        String fullDisplayName =  currentState.parentFullName + (addDot ? "." : "") + wrappedDisplayName;
        // A new array for each row, because all children share it as parentPath; reusing the
        // parent's array would let siblings overwrite each other's last element.
        Variant[] currentPath = Arrays.copyOf(currentState.parentPath, currentState.parentPath.length+1);
        currentPath[currentPath.length-1] = new Variant(currentInputKey);
        // Must stay in the same order as the args array below.
        String[] argNames = new String[] {"index", "value", "level", "open", "numChildren", "displayName", "fullDisplayName", "currentPath", "anyType", "isEditableOrAllowed"};
        Value levelArg = Type.INTEGER.valueOf(currentState.depth);
        // Always false; the formatter's returned expandCollapse.open decides expansion.
        Value openArg = Type.BOOLEAN.valueOf(Constants.BOOLEAN_FALSE);
        Value numChildrenArg = Type.INTEGER.valueOf(numChildren);
        Value displayNameArg = Type.STRING.valueOf(displayName);
        Value fullDisplayNameArg = Type.STRING.valueOf(fullDisplayName);
        Value currentPathArg = Type.LIST_OF_VARIANT.valueOf(currentPath);
        Value anyTypeArg = Type.BOOLEAN.valueOf(isAnyType ? Constants.BOOLEAN_TRUE : Constants.BOOLEAN_FALSE);
        Value isEditableOrAllowedArg = Type.BOOLEAN.valueOf(isEditableOrAllowed ? Constants.BOOLEAN_TRUE : Constants.BOOLEAN_FALSE);
        Value[] args = new Value[] { index, value, levelArg, openArg, numChildrenArg, displayNameArg, fullDisplayNameArg, currentPathArg, anyTypeArg, isEditableOrAllowedArg };
        // The formatter runs in a child context whose parent is the caller's context.
        AppianScriptContext childContext = AppianScriptContextBuilder.init()
                .parent(context).build();

        Dictionary formatted = (Dictionary) formatter
                .eval(currentState.formatterFnEvalPath, argNames, args, childContext).getValue();

        results.add(formatted);
        // Read for every row, leaves included, so the formatter's result must always contain
        // expandCollapse with an open value.
        Dictionary expandCollapse = (Dictionary) unwrapVariant(formatted.get("expandCollapse")).getValue();
        Value openValue = expandCollapse.get("open");

        if (numChildren > 0 && openValue.booleanValue()) {
            // Inserting from the last child down at index 0 leaves child 1 first, ahead of this
            // row's later siblings, so each subtree is emitted before the next sibling.
            for (int idx = numChildren - 1; idx >= 0; idx--) {
                State newState = new State();
                // The child keeps the value as selected, possibly still a Variant; it is unwrapped
                // when taken.
                newState.inputs = currentInputValue;
                newState.index = Type.INTEGER.valueOf(idx + 1);
                newState.depth = currentState.depth + 1;
                newState.parentPath = currentPath;
                newState.parentFullName = fullDisplayName;
                newState.formatterFnEvalPath = currentState.formatterFnEvalPath.addPosition(idx);
                stack.add(0, newState);
            }
        }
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
        final ResourceBundle bundle = ResourceBundle.getBundle(BUNDLE_NAME, locale);
        String itemCountString;
        // The singular text is used only for exactly one item; zero uses the plural pattern.
        if (numChildren == 1) {
            itemCountString = BundleUtils.getText(bundle,"sysrule.expd_sailLocalVariables_gridDataFormatter.itemCount.single");
        } else {
            String bundlePattern = BundleUtils.getText(bundle,"sysrule.expd_sailLocalVariables_gridDataFormatter.itemCount.multiple");
            MessageFormatter messageFormatter = MessageFormatter.of(bundlePattern, locale);
            itemCountString = messageFormatter.format(numChildren);
        }
        return displayName + " (" + itemCountString + ")";
    }

    /* The "@attributes" key and save-typed values are not allowed */
    private boolean isAllowed(Object currentName, Value currentInputValue) {
        // currentName is the raw input key, not the display key.
        Type type = currentInputValue.getType();
        return !"@attributes".equals(currentName)
                && type != Type.SAVE
                && type != Type.LIST_OF_SAVE;
    }

    /**
     * One pending row; overrideKeys is set only for the root State.
     */
    private static class State {
        Value inputs;
        Value index;
        int depth;
        EvalPath formatterFnEvalPath;
        Variant[] parentPath;
        String parentFullName;
        Value overrideKeys;
    }

    /**
     * Peels nested Variants until a non-Variant or null value remains; a null reference is
     * returned as is.
     */
    private Value unwrapVariant(Value value) {
        while (value != null && !value.isNull() && value.getType().isVariant()) {
            value = (Variant)value.getValue();
        }
        return value;
    }
}
