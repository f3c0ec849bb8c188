package com.torneno.core.expr.portable.validation;

import com.torneno.core.data.Record;

/**
 * Multi Index Selection Field Validator base abstract class.  Includes the validation logic for validating a list of indices.
 */
abstract class AbstractMultiIndexSelectionFieldValidator extends AbstractIndexSelectionFieldValidator {

    AbstractMultiIndexSelectionFieldValidator(HasLabelPositionValidator hasLabelPosition) {
        super(hasLabelPosition);
    }

    /**
     * Gets the choices count and value property of this component.
     * Validates each value as an index from the choices elements.  Throws if any value of 'value' is not in the range of the choices index of this record.
     * If 'value' contains any null elements a runtime exception is thrown.
     * If 'value' is null in the supplied record, no attempt is made to check the validity of value indices.
     * <p>
     * @param record the parameter object that should include a choices and value value
     * @return the record, unmodified.
     */
    final Record validateChoices(Record record) {
        // Each entry of 'value' must be a valid index based on the choices count
        String label = getLabel(record);
        int numberOfChoices = getChoicesCount(record);

        // The cast assumes 'value' is an Integer[] or null. Any other array type throws
        // ClassCastException.
        Integer[] indices = (Integer[]) record.get("value");
        validateIndices(label, indices, numberOfChoices);

        return record;
    }

    /**
     * Validates each of the indices as a value in range for the choices specified for this record.
     * If indices is null the record will not be checked for indexes in range.
     *
     * @param label the label
     * @param indices the specified indices array
     * @param choicesLength the number of choices
     */
    final void validateIndices(String label, Integer[] indices, int choicesLength) {
        // A null list skips the check, and an empty list passes trivially.
        if(indices == null) {
            return;
        }
        // Walks from the last entry to the first, so with several bad entries the error reports
        // the last one.
        for(int i = indices.length; i-->0; ) {
            Integer idx = indices[i];
            // The null check comes first, because the next call unboxes idx to an int.
            validateNullIndex(idx, label);
            validateIndex(label, choicesLength, idx);
        }
    }
}
