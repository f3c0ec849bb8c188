/*
 * Holds one system rule's metadata as the metadata loader builds it: a kind set from the rule's
 * kind property, and input entries created on first mention and keyed by lower-cased name so
 * lookups ignore case. toValue turns the entry into a dictionary of name, kind and inputs for the
 * client.
 */
package com.torneno.exprdesigner.sysrulemetadata;

import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The designer's metadata of one system rule: its kind and its described inputs.
 */
public class RuleEntry {

  /**
   * What a system rule is to the designer.
   */
  public enum Kind {
    COMPONENT, LAYOUT, SUPPORTING;

    static Kind fromName(String name) {
      // valueOf throws IllegalArgumentException for anything but the three kinds, so "Layout"
      // becomes LAYOUT while "widget" fails the load.
      return valueOf(name.toUpperCase());
    }
  }

  private final String name;
  private Kind kind;
  private final Map<String, RuleInputEntry> inputs = new LinkedHashMap<>();

  RuleEntry(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public Kind getKind() {
    return kind;
  }

  void setKind(Kind kind) {
    this.kind = kind;
  }

  RuleInputEntry inputEntry(String inputName) {
    // Names differing only in case, such as "Label" and "label", share one entry, which keeps the
    // case of whichever came first.
    return inputs.computeIfAbsent(inputName.toLowerCase(), lowerCaseName -> new RuleInputEntry(inputName));
  }

  public boolean hasRuleInput(String inputName) {
    // Null gives false here, whereas getRuleInput has no null check, so callers test this first.
    return inputName != null && inputs.containsKey(inputName.toLowerCase());
  }

  public RuleInputEntry getRuleInput(String inputName) {
    return inputs.get(inputName.toLowerCase());
  }

  Value<Dictionary> toValue() {
    // The keys are the lower-cased names, while each input's own "name" value keeps its written
    // case.
    String[] inputNames = inputs.keySet().toArray(new String[0]);
    Value[] inputValues = new Value[inputNames.length];
    for (int i = 0; i < inputNames.length; i++) {
      inputValues[i] = inputs.get(inputNames[i]).toValue();
    }
    // A missing kind is written as a null string; LAYOUT is written as "layout".
    return Type.DICTIONARY.valueOf(new Dictionary(new String[] {"name", "kind", "inputs"},
        new Value[] {Type.STRING.valueOf(name), Type.STRING.valueOf(kind == null ? null : kind.name().toLowerCase()),
            Type.DICTIONARY.valueOf(new Dictionary(inputNames, inputValues))}));
  }
}
