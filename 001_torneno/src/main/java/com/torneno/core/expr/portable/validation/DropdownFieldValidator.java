/*
 * Checks a dropdown component record in three steps. First the label position, with the dropdown
 * default; then the alignment, with Align.DEFAULT; then the selected value index against the
 * number of choices. The record returned by each step is passed to the next, so defaults written
 * by earlier steps are kept. The index checks come from the parent class, which gets its
 * dropdown-specific error codes from the two overrides below.
 */
package com.torneno.core.expr.portable.validation;

import com.torneno.core.data.Record;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.portable.cdt.Align;
import com.torneno.core.expr.portable.cdt.LabelPosition;
import com.torneno.core.expr.portable.cdt.LabelPositions;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.util.Collections;
import java.util.Set;

public class DropdownFieldValidator extends AbstractIndexSelectionFieldValidator {
    /**
     * Its single name becomes a single datatype-id key in DefaultValidation's table.
     */
    private static Set<String> COMPONENT_NAMES = Collections.singleton("DropdownField");

    /**
     * This is the shared instance that DefaultValidation also hands to the other validators that
     * take one.
     */
    private final CanonicalHasAlignValidator canHasAlign;

    public DropdownFieldValidator(HasLabelPositionValidator hasLabelPosition, CanonicalHasAlignValidator canHasAlign) {
        super(hasLabelPosition);
        this.canHasAlign = canHasAlign;
    }

    @Override
    public Record validate(Record input, AppianScriptContext context) {
        // Each call is reassigned because the property validators may return the record produced
        // by setting a default, not the one passed in.
        input = validateLabelPosition(input);
        input = validateAlign(input);
        input = validateChoices(input);
        return input;
    }

    @Override
    public Set<String> getComponentNames() {
        return COMPONENT_NAMES;
    }

    @Override
    LabelPosition defaultLabelPosition() {
        return LabelPositions.DROPDOWN_FIELD;
    }

    private Record validateAlign(Record input) {
        return canHasAlign.validate(input, Align.DEFAULT);
    }

    private Record validateChoices(Record input) {
        String label = getLabel(input);
        int choicesCount = getChoicesCount(input);
        // The value is read as an Integer index, so a stored value of another type would throw
        // ClassCastException here.
        Integer index = (Integer) input.get("value");
        // The null-index check runs before the range check against choicesCount, so the range
        // check is only reached for a non-null index.
        validateNullIndex(index, label);
        validateIndex(label, choicesCount, index);
        return input;
    }

    @Override
    ErrorCode getErrorCodeForValueIndexIsInvalid() {
        return ErrorCode.SAIL_VAL_SIMPLE_DROPDOWN_VALUE_VALID_INDEX;
    }

    @Override
    ErrorCode getErrorCodeForValueContainsNull() {
        return ErrorCode.SAIL_VAL_SIMPLE_DROPDOWN_VALUE_CONTAINS_NULL;
    }

    @Override
    public String toString() {
        return "DropdownField";
    }
}
