/*
 * Substitutes the argument at one fixed position into a formatted string, turning it into text for
 * three kinds of input: plain character sequences, arbitrary objects within a session, or one item
 * of list values. Integer arguments go through NumberFormatter, so they get the stored locale's
 * grouping separator and sign affixes, while other values use their own text form.
 */
package com.torneno.core.expr.portable.string;

import com.torneno.core.data.Variant;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.common.Session;

import java.util.Locale;

final class ParameterReplacement extends Replacement {
  /**
   * Array index read by every replace method; an index at or beyond the length of the given array
   * throws ArrayIndexOutOfBoundsException.
   */
  private final int declaredParameterCount;
  private final Locale locale;

  public ParameterReplacement(int declaredParameterIndex, Locale locale) {
    this.declaredParameterCount = declaredParameterIndex;
    this.locale = locale;
  }

  @Override
  public CharSequence replace(CharSequence[] replacements) {
    return replacements[declaredParameterCount];
  }

  @Override
  public CharSequence replace(Session session, Object[] replacements) {
    // A null argument becomes the text "null" here, whereas replaceAt yields an empty string for a
    // null value.
    Object replacement = replacements[declaredParameterCount];
    if (replacement == null) {
      return "null";
    }
    else if (replacement instanceof Value) {
      Value replacementAsValue = (Value)replacement;
      // Variant wrappers are peeled until the innermost value is reached, so the type test below
      // sees the wrapped type rather than the wrapper.
      while (replacementAsValue.getValue() instanceof Variant) {
        replacementAsValue = (Value)replacementAsValue.getValue();
      }
      Type replacementType = replacementAsValue.getType();
      if (Type.INTEGER.equals(replacementType)) {
        return NumberFormatter.formatTextNumeric(replacementAsValue.intValue(), locale);
      }
      else {
        return replacementAsValue.toString(session);
      }
    } else if (replacement instanceof Integer) {
      return NumberFormatter.formatTextNumeric(((Integer)replacement).intValue(), locale);
    }

    return replacement.toString();
  }

  @Override
  public CharSequence replaceAt(Session session, int itemIndex, Value[] replacements) {
    Value replacement = replacements[declaredParameterCount];
    while (replacement.getValue() instanceof Variant) {
      replacement = (Value)replacement.getValue();
    }

    if (replacement.isNull()) {
      return "";
    }
    else {
      Type replacementType = replacement.getType();
      // For a list argument only the element at itemIndex is used, rebuilt as a value of the
      // element type; a non-list value is rendered whole for every item.
      if (replacementType.isListType()) {
        replacementType = replacementType.typeOf();
        replacement = replacementType.valueOf(replacement.getElementAt(itemIndex));
        while (replacement.getValue() instanceof Variant) {
          replacement = (Value)replacement.getValue();
        }
        if (Type.INTEGER.equals(replacementType)) {
          return NumberFormatter.formatTextNumeric(replacement.intValue(), locale);
        }
      }
      return replacement.toString(session);
    }
  }

  @Override
  public String toString() {
    return "[ParameterReplacement " + declaredParameterCount + "]";
  }
}
