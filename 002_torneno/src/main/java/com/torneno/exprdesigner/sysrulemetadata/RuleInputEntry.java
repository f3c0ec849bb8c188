package com.torneno.exprdesigner.sysrulemetadata;

import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import javax.xml.namespace.QName;

/**
 * The designer's metadata of one input of a system rule: the names shown for the input and its
 * type, the type its value has, and the rules suggested for it.
 */
public class RuleInputEntry {

  private static final String TYPES_NAMESPACE = "http://www.appian.com/ae/types/2009";

  private final String name;
  private DesignViewOverrideTypeName typeName;
  private DesignViewOverrideParameterName parameterName;
  private String overrideType;
  private SuggestionCategory suggestionCategory;

  RuleInputEntry(String name) {
    this.name = name;
  }

  void set(String property, String value) {
    switch (property) {
      case "typeName":
        typeName = new DesignViewOverrideTypeName(value);
        break;
      case "parameterName":
        parameterName = new DesignViewOverrideParameterName(value);
        break;
      case "overrideType":
        overrideType = value;
        break;
      case "suggestions":
        suggestionCategory = SuggestionCategory.named(value);
        break;
      default:
        throw new IllegalArgumentException("Unknown property of rule input " + name + ": " + property);
    }
  }

  public String getName() {
    return name;
  }

  public DesignViewOverrideTypeName getTypeName() {
    return typeName;
  }

  public DesignViewOverrideParameterName getParameterName() {
    return parameterName;
  }

  /**
   * The type the input's value has, when it is narrower than the input's declared type.
   */
  public Type getOverrideType() {
    return overrideType == null ? null : Type.getType(new QName(TYPES_NAMESPACE, overrideType));
  }

  public SuggestionCategory getSuggestionCategory() {
    return suggestionCategory;
  }

  public boolean hasSuggestions() {
    return suggestionCategory != null;
  }

  Value<Dictionary> toValue() {
    return Type.DICTIONARY.valueOf(new Dictionary(new String[] {"name", "typeName", "parameterName", "suggestions"},
        new Value[] {Type.STRING.valueOf(name), Type.STRING.valueOf(typeName == null ? null : typeName.getKey()),
            Type.STRING.valueOf(parameterName == null ? null : parameterName.getKey()),
            suggestionCategory == null ? Type.DICTIONARY.nullValue() : suggestionCategory.toValue()}));
  }
}
