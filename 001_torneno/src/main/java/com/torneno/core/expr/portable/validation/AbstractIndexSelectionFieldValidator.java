/*
 * Shared checks for components whose value is a one-based index into a choices array. Subclasses
 * supply the default label position and the error codes, and these helpers read the label and
 * choices from the record and throw ExpressionRuntimeException when an index is null or out of
 * range.
 */
package com.torneno.core.expr.portable.validation;

import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.cdt.LabelPosition;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.util.Arrays;

/**
 * <p>
 * Abstract base for validators of fields whose value selects choices by index
 * </p>
 * 
 */
abstract class AbstractIndexSelectionFieldValidator extends Validator {

  private final HasLabelPositionValidator hasLabelPosition;

  AbstractIndexSelectionFieldValidator(HasLabelPositionValidator hasLabelPosition) {
    this.hasLabelPosition = hasLabelPosition;
  }

  /**
   * Validates the label position, using {@link #defaultLabelPosition()} as the default
   */
  final com.torneno.core.data.Record validateLabelPosition(com.torneno.core.data.Record indexSelectionField) {
        return hasLabelPosition.validate(indexSelectionField, defaultLabelPosition());
    }

  abstract LabelPosition defaultLabelPosition();
  
  /**
   * Indices are one-based and inclusive, so with 3 choices the values 1, 2 and 3 pass while 0 and
   * 4 throw; with no choices every index fails.
   */
  final void validateIndex(String label, int choices, int indexValue) {
    if (indexValue < 1 || indexValue > choices) {
      throw new ExpressionRuntimeException(getErrorCodeForValueIndexIsInvalid(), label, indexValue, choices);
    }
  }

  final void validateNullIndex(Integer indexValue, String label) {
    if (Type.INTEGER.isNull(indexValue)) {
      throw new ExpressionRuntimeException(getErrorCodeForValueContainsNull(), label);
    }
  }

  static final String getLabel(com.torneno.core.data.Record indexSelectionField) {
    return Validators.label(indexSelectionField);
  }

  /**
   * Returns null when the record has no choices, otherwise a String array copy; a non-String
   * element makes Arrays.copyOf throw ArrayStoreException.
   */
  static String[] getChoices(com.torneno.core.data.Record indexSelectionField) {
    Object[] choicesObjectArray = (Object[]) indexSelectionField.get("choices");
    return choicesObjectArray == null ? null : Arrays.copyOf(choicesObjectArray, choicesObjectArray.length,
        String[].class);
  }

  /**
   * Counts choices without copying them, treating absent choices as zero.
   */
  static int getChoicesCount(com.torneno.core.data.Record indexSelectionField) {
    Object[] choices = (Object[]) indexSelectionField.get("choices");
    return choices == null ? 0 : choices.length;
  }

  abstract ErrorCode getErrorCodeForValueIndexIsInvalid();

  @Override
  public abstract String toString();

  abstract ErrorCode getErrorCodeForValueContainsNull();

}
