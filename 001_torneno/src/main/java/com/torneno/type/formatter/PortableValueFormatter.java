package com.torneno.type.formatter;

import com.torneno.core.data.RecordTypeReference;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

/**
 * Writes values as readable text for people: a list as "{a, b}", a record type reference by its
 * record type's name, anything else as its text. {@link PrettyPrintOptions} can append the type name
 * in parentheses and cut the text at a number of characters.
 */
public class PortableValueFormatter {

  private static final String DEFAULT_TRUNCATION_MESSAGE = "...";

  public String format(Value<?> value, ValueFormatterOptions options) {
    String text = formatValue(value);
    if (options instanceof PrettyPrintOptions) {
      PrettyPrintOptions prettyPrintOptions = (PrettyPrintOptions) options;
      if (prettyPrintOptions.getShouldAppendType()) {
        text = text + " (" + value.getType().getTypeName() + ")";
      }
      Integer maxCharCount = prettyPrintOptions.getMaxCharCount();
      if (maxCharCount != null && text.length() > maxCharCount) {
        String truncationMessage = prettyPrintOptions.getTruncationMessage();
        text = text.substring(0, maxCharCount) + (truncationMessage == null ? DEFAULT_TRUNCATION_MESSAGE : truncationMessage);
      }
    }
    return text;
  }

  private String formatValue(Value<?> value) {
    Object javaValue = value.getValue();
    if (javaValue == null) {
      return "";
    }
    if (javaValue instanceof RecordTypeReference) {
      return ((RecordTypeReference) javaValue).getName();
    }
    Type<?> type = value.getType();
    if (type.isListType() && javaValue instanceof Object[]) {
      Type itemType = type.typeOf();
      StringBuilder text = new StringBuilder("{");
      Object[] items = (Object[]) javaValue;
      for (int i = 0; i < items.length; i++) {
        if (i > 0) {
          text.append(", ");
        }
        text.append(formatValue(itemType.valueOf(items[i])));
      }
      return text.append('}').toString();
    }
    return value.toString();
  }
}
