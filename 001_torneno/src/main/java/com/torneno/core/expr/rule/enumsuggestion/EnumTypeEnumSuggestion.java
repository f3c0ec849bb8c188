package com.torneno.core.expr.rule.enumsuggestion;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.environment.EvaluationEnvironment;

import java.util.Arrays;
import java.util.List;

/**
 * Suggests the values of an enumerated type for a rule input of that type. The values are read
 * from the environment when asked for.
 */
public class EnumTypeEnumSuggestion implements EnumSuggestion {

  private final Type enumType;

  public EnumTypeEnumSuggestion(Type enumType) {
    this.enumType = enumType;
  }

  @Override
  public List<String> getSuggestions() {
    return Arrays.asList(EvaluationEnvironment.getEnumProvider().getEnumValues(enumType.getQName()));
  }
}
