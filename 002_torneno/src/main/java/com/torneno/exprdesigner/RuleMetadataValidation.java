package com.torneno.exprdesigner;

import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A problem found in a rule's metadata, or met while saving it: the field it concerns and its
 * message.
 */
public class RuleMetadataValidation {
  /** The field of the problems met while saving. */
  public static final String SAVE = "save";

  private final String field;
  private final String message;

  public RuleMetadataValidation(String field, String message) {
    this.field = field;
    this.message = message;
  }

  public RuleMetadataValidation(AppianRuntimeException e, Locale locale) {
    this(SAVE, e.getLocalizedMessage(locale));
  }

  public String getField() {
    return field;
  }

  public String getMessage() {
    return message;
  }

  /**
   * A dictionary from each field to the messages about it, joined by new lines; an empty
   * dictionary when there is none.
   */
  public static Value<Dictionary> asTypedValue(Iterable<RuleMetadataValidation> validations) {
    Map<String, String> messages = new LinkedHashMap<>();
    for (RuleMetadataValidation validation : validations) {
      messages.merge(validation.getField(), validation.getMessage(), (a, b) -> a + "\n" + b);
    }
    List<Value> values = new ArrayList<>();
    for (String message : messages.values()) {
      values.add(Type.STRING.valueOf(message));
    }
    return Type.DICTIONARY.valueOf(new Dictionary(messages.keySet().toArray(new String[0]), values.toArray(new Value[0])));
  }
}
