/*
 * Folds one UI component into a validation accumulator dictionary, for use as a step while a UI
 * tree is walked, and returns the same or an updated accumulator value. It takes three arguments:
 * the accumulator, the component and the active group names. For the component it decides whether
 * it failed requiredness (it has no value and is required) or failed validation (it carries a
 * non-empty validation message). It then updates the failed group lists, the two node counts, the
 * first invalid component id and the list of invalid layout ids. Static synchronized sets, shared
 * by every call and thread, remember datatypes found to lack the value, required or validations
 * fields, so later calls skip the field lookup.
 */
package com.torneno.core.expr.fn.convert;

import com.torneno.core.Constants;
import com.torneno.core.Data;
import com.torneno.core.data.Dictionary;
import com.torneno.core.data.Record;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.fn.ref.Devariant;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.cdt.BoxLayoutConstants;
import com.torneno.core.expr.portable.cdt.SectionLayout2Constants;
import com.torneno.core.expr.portable.cdt.SectionLayoutConstants;
import com.torneno.core.expr.portable.cdt.SideBySideGroupConstants;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.expr.portable.string.Strings;
import com.torneno.core.util.FluentDictionary;
import com.torneno.core.util.FluentValueList;
import com.torneno.core.util.PortableStrings;
import com.torneno.type.AppianTypeLong;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import javax.xml.namespace.QName;

/**
 * This function takes in <ol>
 * <li>
 * an accumulator record. This accumulates the data we care about as we traverse over the ui. For example, we need to
 * count the number of nodes that are invalid so far.
 * </li>
 * <li>
 * the uiNode we're currently evaluating</li>
 * <li>an array of requiredness's that indicates which requiredness values are currently active
 * (under consideration).</li>
 * </ol>
 */
public final class UiCollectValidationAppianInternal extends PublicFunction
{

    public static final String FN_NAME = "uicollectvalidation_appian_internal"; 

    /**
     * Used only by getValidationGroups to split the group attribute, so "a  b" becomes the two
     * groups a and b.
     */
    private static final Pattern SPLIT_ON_WHITESPACE = Pattern.compile("\\s+");

    // Validation groups used when a component specifies none.
    static final Set<String> DEFAULT_VALIDATION_GROUPS = new HashSet<String>(Collections.singletonList("__default__"));

    /** types known to have no field named <code>value</code>. */
    static final Set<QName> dtsWithNoValueField = Collections.synchronizedSet(new HashSet<QName>());

    /**
     * types known to have neither a field named <code>required</code> nor a field named <code>requireSelection</code>.
     */
    static final Set<QName> dtsWithNoRequiredField = Collections.synchronizedSet(new HashSet<QName>());

    /** types known to have no field named <code>validations</code>. */
    static final Set<QName> dtsWithNoValidationsField = Collections.synchronizedSet(new HashSet<QName>());

    /**
     * Accumulator key for the integer count of nodes that failed requiredness in an activated
     * group or have active validations; compared against INVALID_CHILDREN_OFFSET to detect invalid
     * children.
     */
    static final String INVALID_NODES_COUNT = "invalidNodesCount";

    /**
     * Accumulator key read by hasInvalidChildren; when it differs from the invalid nodes count,
     * nodes counted since that value was stored are taken as invalid children.
     */
    static final String INVALID_CHILDREN_OFFSET = "invalidChildrenOffSet";

    /**
     * Accumulator key for the integer count incremented only for non side-by-side components that
     * failed requiredness in an activated group.
     */
    static final String REQUIREDNESS_FAILED_NODES_COUNT = "requirednessFailedNodesCount";

    /**
     * Read by hasRequirednessFailedChildren and compared with the requiredness-failed count to
     * decide whether a side-by-side group inherits a requiredness failure.
     */
    static final String REQUIREDNESS_FAILED_CHILDREN_OFFSET = "requirednessFailedChildrenOffSet";

    /**
     * Accumulator key for the list of component ids, taken from the _cId attribute, of layouts
     * recorded as invalid.
     */
    static final String INVALID_LAYOUTS_FIELD = "invalidLayouts";

    /**
     * Serves both as the name of the component's messages field and as the accumulator key for the
     * group names that failed validation.
     */
    static final String VALIDATIONS_FIELD = "validations";

    /**
     * Accumulator key for the id string of the first component that counted as actively invalid;
     * once non-empty it is never replaced.
     */
    static final String FIRST_INVALID_COMPONENT = "firstInvalidComponent";

    /**
     * Accumulator key for the list of group names in which some component failed requiredness.
     */
    private static final String REQUIREDNESS_FIELD = "requiredness";

    private static final String HAS_NO_VALUE_FIELD = "hasNoValue";

    private static final String VALIDATION_GROUPS_FIELD = "validationGroups";

    /**
     * Any-attribute key holding the component id; it must be present whenever a layout is recorded
     * or a component fails, because it is read and cast without a null check.
     */
    private static final String COMPONENT_ID = "_cId";

    public UiCollectValidationAppianInternal() {
    }

    /**
     * The evaluation path is not used; all work happens in the two-argument overload.
     */
    @Override
    public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
        return eval(value, context);
    }

    /**
     * Argument order: v[0] is the accumulator dictionary, v[1] is the UI component record and v[2]
     * is the list of active group names.
     */
    protected Value eval(Value[] v, AppianScriptContext context) {
        final Value uiComponent = v[1].getRuntimeValue();
        final Record uiComponentRecord = (Record) uiComponent.getValue();
        final Value accumulatorVal = v[0].getRuntimeValue();
        // A null component record contributes nothing, so the accumulator passes through
        // untouched.
        if (uiComponentRecord == null) {
            return accumulatorVal;
        }
        // Dereferenced first so a reference argument yields its underlying list; the list can
        // still be null, which areComponentValidationGroupsActivated treats as no active groups.
        Value activeRequiredness = Type.LIST_OF_STRING.cast(v[2].dereference().getRuntimeValue(), context);

        Dictionary anyAttributes = Data.selectAnyAttributeDictionary(uiComponent);

        // Validations are deactivated when the component is empty (or flagged hasNoValue and
        // required); requiredness is only judged then, and messages only otherwise, so one
        // component fails at most one of the two through its own fields.
        final boolean deactivateValidations = deactivateValidations(uiComponent, anyAttributes, context);
        final Set<String> componentValidationGroups = getValidationGroups(anyAttributes, false, context);
        final boolean areComponentValidationGroupsActivated = areComponentValidationGroupsActivated(componentValidationGroups, activeRequiredness);
        // Requiredness fails only if validations were deactivated and the required or
        // requireSelection field is true.
        boolean failedRequiredness = deactivateValidations && uiIsRequired(uiComponent, context);
        boolean failedValidations = !deactivateValidations && uiHasValidationMessages(uiComponentRecord);
        final boolean isSectionLayout = isSectionLayout(uiComponentRecord);
        final boolean isBoxLayout = isBoxLayout(uiComponentRecord);
        final boolean isSectionOrBoxLayout = isSectionLayout || isBoxLayout;
        final boolean isSideBySideLayout = isSideBySideLayout(uiComponentRecord);
        // The side-by-side group's children are taken as already folded in, so a difference
        // between the requiredness-failed count and its offset means at least one child failed;
        // the group itself then counts as a requiredness failure.
        if (isSideBySideLayout && hasRequirednessFailedChildren(accumulatorVal)) {
            // a side-by-side group fails requiredness when any of its children does
            failedRequiredness = true;
        }

        // A component that failed nothing only changes the accumulator when it is a section or box
        // layout whose subtree added invalid nodes; that layout's id is appended to
        // invalidLayouts.
        if (!failedRequiredness && !failedValidations) {
            // valid, but does it contain invalid children?
            if (isSectionOrBoxLayout && hasInvalidChildren(accumulatorVal)) {
                return addLayoutToInvalidLayouts(accumulatorVal, anyAttributes);
            }
            // valid and doesnt contain invalid children.
            return accumulatorVal;
        }


        // otherwise we now know that either failed requiredness or failed validation message.
        final Dictionary accumulator = (Dictionary) accumulatorVal.getValue();
        // Both counts are read as ints from the accumulator, so these keys must already hold
        // integer values.
        final int invalidNodesCount = getInvalidNodesCount(accumulator);
        final int requirednessFailedNodesCount = getRequirednessFailedNodesCount(accumulator);

        // get the new requiredness and validation failures.
        final ValidationFailures failures = getValidationFailures(context, accumulator, anyAttributes, failedRequiredness, failedValidations);
        // Active validations are the messages left after filtering by the activation flag; they
        // only count when validations were not deactivated.
        final boolean hasActiveValidations = !deactivateValidations && uiHasActiveValidations(uiComponent, context, areComponentValidationGroupsActivated);

        // get the counts we should update with
        final boolean shouldIncrementInvalidNodesCount = shouldIncrementInvalidNodesCount(areComponentValidationGroupsActivated,
                failedRequiredness, hasActiveValidations, isSideBySideLayout);
        // Side-by-side groups never bump the counts themselves, because their children already
        // did; for example, a failing child raises the count from 0 to 1, and the group that
        // inherits that failure leaves it at 1.
        final boolean shouldIncrementRequirednessFailedNodesCount = areComponentValidationGroupsActivated
                && failedRequiredness && !isSideBySideLayout;

        final int updatedInvalidNodesCount = getUpdatedCount(shouldIncrementInvalidNodesCount, invalidNodesCount);
        final int updatedRequirednessFailedNodesCount = getUpdatedCount(shouldIncrementRequirednessFailedNodesCount, requirednessFailedNodesCount);

        // The component id is read here even though it is used only when this component becomes
        // the first invalid one.
        final Value cId = ((Value) anyAttributes.get(COMPONENT_ID)).getRuntimeValue();
        // cId only used when no actively validated or required fields have been found yet
        final String firstInvalidComponent = getFirstInvalidComponent(accumulator);
        // Parsed as ((not activated and no active validations) or first already set) ? keep : cId;
        // for example, with first empty, an activated group and a requiredness failure, the id
        // becomes cId, while a later failing component keeps that earlier id.
        final Value firstInvalidComponentValue = !areComponentValidationGroupsActivated && !hasActiveValidations || !Strings.isNullOrEmpty(firstInvalidComponent) ?
                Type.STRING.valueOf(firstInvalidComponent) : cId;

        // A copy built from the existing accumulator gets the merged group lists, both counts and
        // the first invalid id; keys not listed here, such as the offsets and invalidLayouts,
        // carry over as they were.
        FluentDictionary updatedAccumulator = FluentDictionary.fromExistingDictionary(accumulator)
                .put(REQUIREDNESS_FIELD, asListOfString(failures.requirednessFailures))
                .put(VALIDATIONS_FIELD, asListOfString(failures.validationFailures))
                .put(REQUIREDNESS_FAILED_NODES_COUNT, Type.INTEGER.valueOf(updatedRequirednessFailedNodesCount))
                .put(INVALID_NODES_COUNT, Type.INTEGER.valueOf(updatedInvalidNodesCount))
                .put(FIRST_INVALID_COMPONENT, firstInvalidComponentValue);
        
        // A section or box layout is invalid only through its own active validations here, and a
        // side-by-side group only through a requiredness failure, including one inherited from a
        // child.
        if (isInvalidLayout(isSectionOrBoxLayout, hasActiveValidations, isSideBySideLayout, failedRequiredness)) {
            return addLayoutToInvalidLayouts(updatedAccumulator, anyAttributes).toValue();
        }
        return updatedAccumulator.toValue();
    }

    /**
     * Adds exactly one when the flag is set; for example, count 4 with the flag set becomes 5, and
     * stays 4 without it.
     */
    private static int getUpdatedCount(boolean shouldIncrementCount, int currentCount) {
        return shouldIncrementCount ? currentCount + 1 : currentCount;
    }

    /**
     * && binds tighter than ||, so active validations alone always increment, whatever the group
     * activation or layout kind.
     */
    private static boolean shouldIncrementInvalidNodesCount(boolean areComponentValidationGroupsActivated,
            boolean failedRequiredness, boolean hasActiveValidations, boolean isSideBySideLayout) {
        return areComponentValidationGroupsActivated && failedRequiredness && !isSideBySideLayout || hasActiveValidations;
    }

    private static boolean isInvalidLayout(boolean isSectionOrBoxLayout, boolean hasActiveValidations,
            boolean isSideBySideLayout, boolean failedRequiredness) {
        // Same precedence: (section or box and active validations) or (side-by-side and failed
        // requiredness).
        return isSectionOrBoxLayout && hasActiveValidations || isSideBySideLayout && failedRequiredness;
    }

    private static Value<String[]> asListOfString(final Set<String> requirednessFailures) {
        // Set order is not kept, so the group names in the resulting list come in no fixed order.
        return Type.LIST_OF_STRING.valueOf(requirednessFailures.toArray(new String[requirednessFailures.size()]));
    }

    /**
     * a ui component has invalid children if the offset count differs from the invalid nodes count.
     */
    private static boolean hasInvalidChildren(final Value accumulatorVal) {
        final Dictionary accumulator = (Dictionary) accumulatorVal.getValue();
        final int invalidNodesCount = getInvalidNodesCount(accumulator);
        final int invalidChildOffSet = getInvalidChildrenOffSet(accumulator);
        // For example, offset 2 and count 3 means one invalid node was counted after the offset
        // was stored, so the layout has invalid children; equal values mean none.
        return invalidChildOffSet != invalidNodesCount;
    }

    /**
     * a ui component has requiredness-failed children if the offset count differs from the requiredness-failed
     * nodes count.
     */
    private static boolean hasRequirednessFailedChildren(final Value accumulatorVal) {
        final Dictionary accumulator = (Dictionary) accumulatorVal.getValue();
        final int requirednessFailedNodeCount = getRequirednessFailedNodesCount(accumulator);
        final int requirednessFailedChildOffSet = getRequirednessFailedChildrenOffSet(accumulator);
        // Unequal values, for example offset 0 and count 1, make a side-by-side group inherit a
        // requiredness failure in eval.
        return requirednessFailedChildOffSet != requirednessFailedNodeCount;
    }

    /**
     * Returns a {@link ValidationFailures} that merges existing failures,
     * and whether the current component failed requiredness and or validations. Note that a component may
     * belong to multiple validation groups, and thus we need to merge the existing requiredness and validation failures
     * with the current component's validation groups (if they failed, only those groups will be included).
     */
    private static ValidationFailures getValidationFailures(AppianScriptContext context, final Dictionary accumulator, Dictionary anyAttributes, boolean failedRequiredness, boolean failedValidations) {
        // The sets start from the group names already in the accumulator, so failures from earlier
        // components are never dropped, and duplicates collapse.
        final Set<String> requiredness = new HashSet<String>(8);
        final Set<String> validations = new HashSet<String>(8);
        // Explicit groups only are requested, but a component naming no groups still falls back to
        // the default group.
        final Set<String> validationGroups = getValidationGroups(anyAttributes, false, context);
        Value requirednessList = accumulator.get(REQUIREDNESS_FIELD);
        if (requirednessList != null && !requirednessList.isNull()) {
            requiredness.addAll(Arrays.asList(Type.LIST_OF_STRING.castStorage(requirednessList, context)));
        }
        Value validationsList = accumulator.get(VALIDATIONS_FIELD);
        if (validationsList != null && !validationsList.isNull()) {
            validations.addAll(Arrays.asList(Type.LIST_OF_STRING.castStorage(validationsList, context)));
        }

        // Each of the component's groups is added to whichever failure set applies; for example,
        // groups {a, b} with a requiredness failure and an existing {c} give requiredness {a, b,
        // c}.
        for (String validationGroup : validationGroups) {
            if (failedRequiredness) {
                requiredness.add(validationGroup);
            }
            if (failedValidations) {
                validations.add(validationGroup);
            }
        }
        return new ValidationFailures(requiredness, validations);
    }

    /**
     * Adds component to the invalidLayouts list and returns updated accumulator as a <code>Value</code>.
     */
    private static Value<Dictionary> addLayoutToInvalidLayouts(final Value accumulatorVal, final Dictionary anyAttributes) {
        // Unwraps the accumulator value, appends the component's _cId and wraps the result back
        // into a Value; this is the form used on the early return for valid layouts with invalid
        // children.
        Dictionary accumulator = (Dictionary) accumulatorVal.getValue();
        Value layoutId = ((Value) anyAttributes.get(COMPONENT_ID)).getRuntimeValue();
        FluentDictionary dictionary = FluentDictionary.fromExistingDictionary(accumulator);
        return addLayoutToInvalidLayouts(dictionary, layoutId).toValue();
    }

    /**
     * Adds component to the invalidLayouts list and returns updated accumulator as a <code>FluentDictionary</code>.
     */
    private static FluentDictionary addLayoutToInvalidLayouts(FluentDictionary accumulator, final Dictionary anyAttributes) {
        // The form used after counts were updated, so the layout id is appended to the already
        // updated builder.
        final Value layoutId = ((Value) anyAttributes.get(COMPONENT_ID)).getRuntimeValue();
        return addLayoutToInvalidLayouts(accumulator, layoutId);
    }

    /**
     * Adds component to the invalidLayouts list and returns updated accumulator as a {@link FluentDictionary}.
     */
    private static FluentDictionary addLayoutToInvalidLayouts(FluentDictionary dictionary, Value cId) {
        // The accumulator must already contain invalidLayouts, since its runtime value is read
        // directly; the id is appended at the end, keeping earlier ids, and the result is stored
        // as a list of strings.
        final Value<?> invalidLayoutsVal = dictionary.get(INVALID_LAYOUTS_FIELD).getRuntimeValue();
        final Value<?> updatedInvalidLayoutsVal = FluentValueList.createFromExisting(invalidLayoutsVal)
                .add(cId)
                .toValue(AppianTypeLong.LIST_OF_STRING.longValue());
        return dictionary.put(INVALID_LAYOUTS_FIELD, updatedInvalidLayoutsVal);
    }

    static int getInvalidNodesCount(final Dictionary accumulator) {
        return getInteger(accumulator,
                INVALID_NODES_COUNT);
    }

    static int getRequirednessFailedNodesCount(final Dictionary accumulator) {
        return getInteger(accumulator,
                REQUIREDNESS_FAILED_NODES_COUNT);
    }

    private static int getInvalidChildrenOffSet(final Dictionary accumulator) {
        return getInteger(accumulator,
                INVALID_CHILDREN_OFFSET);
    }

    static String getFirstInvalidComponent(final Dictionary accumulator) {
        return getString(accumulator, FIRST_INVALID_COMPONENT);
    }

    private static int getRequirednessFailedChildrenOffSet(final Dictionary accumulator) {
        return getInteger(accumulator, REQUIREDNESS_FAILED_CHILDREN_OFFSET);
    }

    static boolean isBoxLayout(final Record uiComponentRecord) {
        final QName recordQName = uiComponentRecord.getType().getQName();
        return BoxLayoutConstants.QNAME.equals(recordQName);
    }

    static boolean isSectionLayout(final Record uiComponentRecord) {
        final QName recordQName = uiComponentRecord.getType().getQName();
        return SectionLayoutConstants.QNAME.equals(recordQName)
                || SectionLayout2Constants.QNAME.equals(recordQName);
    }

    static boolean isSideBySideLayout(final Record uiComponentRecord) {
        final QName recordQName = uiComponentRecord.getType().getQName();
        return SideBySideGroupConstants.QNAME.equals(recordQName);
    }

    /**
     * The key must be present and hold an Integer; a null stored there fails when the cast result
     * is unboxed to int.
     */
    private static int getInteger(final Dictionary dictionary, String key) {
        Value invalidNodesCountVal = dictionary.getValue(key).getRuntimeValue();
        return ((Integer) invalidNodesCountVal.getValue());
    }

    private static String getString(final Dictionary dictionary, String key) {
        // The stored value is unwrapped from any variant wrapper before the String cast, and a
        // null result is returned as is.
        return (String) Devariant.devariant(dictionary.getValue(key)).getValue();
    }

    /**
     * returns the validation groups of the uiNode. If the attributes are null or name no groups,
     * returns the default set <code>DEFAULT_VALIDATION_GROUPS</code>.
     */
    static Set<String> getValidationGroups(final Dictionary anyAttributes, boolean includeDefaultGroups, Session session) {
        // Every fallback returns the shared DEFAULT_VALIDATION_GROUPS set itself, so callers must
        // only read the returned set and never modify it.
        if (anyAttributes == null) {
            return DEFAULT_VALIDATION_GROUPS;
        }
        Value validationGroups = anyAttributes.get(VALIDATION_GROUPS_FIELD);
        if (validationGroups == null) {
            return DEFAULT_VALIDATION_GROUPS;
        }
        // The attribute is cast to a string, and an empty or null string also falls back to the
        // default group.
        String validationGroupsStr = Type.STRING.castStorage(validationGroups, session);
        if (PortableStrings.isNullOrEmpty(validationGroupsStr)) {
            return DEFAULT_VALIDATION_GROUPS;
        }
        // With limit 0, trailing empty strings are dropped, so "a b " yields {a, b}.
        Set<String> explicitGroups = new HashSet<String>(Arrays.asList(SPLIT_ON_WHITESPACE.split(validationGroupsStr, 0)));
        // With the flag set, the default group is merged in, so "a" yields {__default__, a}; eval
        // and getValidationFailures both pass false.
        if (includeDefaultGroups) {
            Set<String> groups = new HashSet<String>();
            groups.addAll(DEFAULT_VALIDATION_GROUPS);
            groups.addAll(explicitGroups);
            return groups;
        }
        return explicitGroups;
    }

    /**
     * Without a hasNoValue attribute, returns whether the component's value is empty; otherwise returns whether
     * the attribute is true and the component is required.
     */
    static boolean deactivateValidations(Value uiComponent, Dictionary anyAttributes, Session session) {
        // An explicit hasNoValue attribute overrides the value check; without it, emptiness of the
        // value field decides.
        Value hasNoValueAttribute = anyAttributes == null ? null : anyAttributes.get(HAS_NO_VALUE_FIELD);
        if (hasNoValueAttribute == null) {
            return doesComponentHaveNoValue(uiComponent);
        }
        // Even when hasNoValue is true, validations are deactivated only if the component is also
        // required.
        return (Constants.BOOLEAN_TRUE.equals(Type.BOOLEAN.castStorage(hasNoValueAttribute, session)) && uiIsRequired(uiComponent, session));
    }

    static boolean doesComponentHaveNoValue(Value uiComponent) {
        Type type = uiComponent.getType();
        QName datatypeQName = type.getQName();
        // A type cached as lacking a value field is treated as having a value, so validations stay
        // active for it.
        if (dtsWithNoValueField.contains(datatypeQName)) {
            return false;
        }
        // A missing value field is cached by the type's QName on first sight; the set only grows,
        // so it is never checked again for that type.
        int idx = type.getInstancePropertyIndex("value");
        if (idx < 0) {
            dtsWithNoValueField.add(datatypeQName);
            return false;
        }
        Record uiComponentRecord = (Record) uiComponent.getValue();
        Value fieldValue = uiComponentRecord == null ? null : uiComponentRecord.getValueAtIndex(idx);
        // A null record or a null field value both count as empty.
        return (fieldValue == null || fieldValue.isNull());
    }

    // todo: use UI datatype ontology instead of special-casing?
    static boolean uiIsRequired(Value uiComponent, Session session) {
        Type type = uiComponent.getType();
        QName datatypeQName = type.getQName();
        // Types cached as lacking both fields are never required.
        if (dtsWithNoRequiredField.contains(datatypeQName)) {
            return false;
        }
        // required is tried first; requireSelection is only looked up when the type has no
        // required field.
        int idx = type.getInstancePropertyIndex("required");
        if (idx < 0) {
            idx = type.getInstancePropertyIndex("requireSelection");
            if (idx < 0) {
                dtsWithNoRequiredField.add(datatypeQName);
                return false;
            }
        }
        Record uiComponentRecord = (Record) uiComponent.getValue();
        Value fieldValue = uiComponentRecord == null ? null : uiComponentRecord.getValueAtIndex(idx);
        // Only a stored boolean true counts; a null, false or absent field means not required.
        return fieldValue != null && Constants.BOOLEAN_TRUE.equals(Type.BOOLEAN.castStorage(fieldValue, session));
    }

    /**
     * Returns true if any component validation group is contained within the active validation groups. Otherwise false.
     */
    static boolean areComponentValidationGroupsActivated(final Set<String> componentValidationGroups, final Value activeRequirednessValue) {
        // with no active groups, no component group is activated
        if (activeRequirednessValue.isNull()) {
            // With a null active list, areComponentValidationGroupsActivated is false and a
            // requiredness failure cannot raise either count.
            return false;
        }
        // The active list must be a String array, since the caller cast it to a list of strings; a
        // component in groups {a, b} with active {b} is activated.
        Set<String> activeRequiredness = new HashSet<String>(
                Arrays.asList((String[]) activeRequirednessValue.getValue()));
        for (String componentValidationGroup : componentValidationGroups) {
            if (activeRequiredness.contains(componentValidationGroup)) {
                return true;
            }
        }
        return false;
    }

    private static boolean uiHasValidationMessages(Record uiComponentRecord) {
        if (doesComponentHaveNoValidationsField(uiComponentRecord)) {
            return false;
        }
        // The field index is taken by name only after the cache check, and the field's value is
        // cast to an array of records.
        int idx = uiComponentRecord.getIndex(VALIDATIONS_FIELD);
        Value fieldValue = uiComponentRecord.getValueAtIndex(idx);
        Record[] validationMessages = (Record[]) fieldValue.getValue();
        if (validationMessages == null) {
            return false;
        }
        // Null entries and entries with a null or empty message are skipped; one non-empty message
        // is enough for a failure.
        for (Record validationMessage : validationMessages) {
            if (validationMessage != null) {
                String message = (String) validationMessage.get("message");
                if (!PortableStrings.isNullOrEmpty(message)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean uiHasActiveValidations(final Value uiComponent, final AppianScriptContext context, boolean areComponentValidationGroupsActivated) {
        final Record uiComponentRecord = (Record) uiComponent.getValue();
        if (doesComponentHaveNoValidationsField(uiComponentRecord)) {
            return false;
        }
        // The filtering logic lives in UiTransformRequiredAppianInternal; here only a non-null,
        // non-empty result counts as active validations.
        final Value filteredValidations = UiTransformRequiredAppianInternal.getFilteredValidations(uiComponent, context, areComponentValidationGroupsActivated);

        return !filteredValidations.isNull() && 0 < ((Record[]) filteredValidations.getValue()).length;
    }

    private static boolean doesComponentHaveNoValidationsField(Record uiComponentRecord) {
        Type type = uiComponentRecord.getType();
        QName datatypeQName = type.getQName();
        // Cached types skip the index lookup; the cache is checked and filled here, and
        // uiHasValidationMessages and uiHasActiveValidations both rely on it.
        if (dtsWithNoValidationsField.contains(datatypeQName)) {
            return true;
        }
        // A negative index means the record type has no validations field, and its QName is
        // remembered for later calls.
        final int idx = uiComponentRecord.getIndex(VALIDATIONS_FIELD);
        if (idx < 0) {
            dtsWithNoValidationsField.add(datatypeQName);
            return true;
        }
        return false;
    }

    /**
     * Holds the merged group-name sets from getValidationFailures until eval turns them into
     * string lists.
     */
    private static class ValidationFailures {
        private final Set<String> requirednessFailures;
        private final Set<String> validationFailures;

        public ValidationFailures(Set<String> requirednessFailures, Set<String> validationFailures) {
            this.validationFailures = validationFailures;
            this.requirednessFailures = requirednessFailures;
        }
    }
}
