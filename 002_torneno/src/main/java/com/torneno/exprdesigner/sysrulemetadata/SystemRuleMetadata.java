package com.torneno.exprdesigner.sysrulemetadata;

import com.torneno.core.data.Dictionary;
import com.torneno.core.data.parsemodel.ParseModel;
import com.torneno.core.expr.portable.Value;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;

/**
 * What the expression designer knows of the system rules: which are components, layouts or
 * supporting rules, and how their inputs are shown. It is read once from SystemRuleMetadata.properties
 * next to this class, where each line describes one rule or one input of a rule:
 * <pre>
 * RULE.kind = component | layout | supporting
 * RULE.input.INPUT.typeName = friendly name key of the input's type
 * RULE.input.INPUT.parameterName = friendly name key of the input's name
 * RULE.input.INPUT.overrideType = local name of the type the input's value has
 * RULE.input.INPUT.suggestions = name of the input's suggestion category
 * suggestions.CATEGORY.excluded = RULE, RULE, ... (rules not suggested)
 * </pre>
 * Rule and input names are matched without regard to case.
 */
public final class SystemRuleMetadata {

  static final String RESOURCE = "SystemRuleMetadata.properties";

  private static volatile Metadata metadata;

  private SystemRuleMetadata() {
  }

  static final class Metadata {
    final Map<String, RuleEntry> rules;
    final Properties properties;

    Metadata(Properties properties) {
      this.properties = properties;
      Map<String, RuleEntry> entries = new LinkedHashMap<>();
      for (String key : properties.stringPropertyNames()) {
        String[] parts = key.split("\\.");
        if (parts.length == 2 && "kind".equals(parts[1])) {
          ruleEntry(entries, parts[0]).setKind(RuleEntry.Kind.fromName(properties.getProperty(key).trim()));
        } else if (parts.length == 4 && "input".equals(parts[1])) {
          ruleEntry(entries, parts[0]).inputEntry(parts[2]).set(parts[3], properties.getProperty(key).trim());
        }
      }
      this.rules = Collections.unmodifiableMap(entries);
    }

    private static RuleEntry ruleEntry(Map<String, RuleEntry> entries, String name) {
      return entries.computeIfAbsent(name.toLowerCase(), lowerCaseName -> new RuleEntry(name));
    }
  }

  static Metadata getMetadata() {
    Metadata current = metadata;
    if (current == null) {
      Properties properties = new Properties();
      try (InputStream in = SystemRuleMetadata.class.getResourceAsStream(RESOURCE)) {
        if (in != null) {
          properties.load(in);
        }
      } catch (IOException e) {
        throw new UncheckedIOException("Cannot read the system rule metadata", e);
      }
      current = new Metadata(properties);
      metadata = current;
    }
    return current;
  }

  /**
   * The metadata of the system rule the model calls, if the model is a call of a described
   * system rule.
   */
  public static Optional<RuleEntry> getRuleEntry(ParseModel ruleParseModel) {
    if (ruleParseModel == null || !ruleParseModel.isSystemRule() || ruleParseModel.getName() == null) {
      return Optional.empty();
    }
    return Optional.ofNullable(getMetadata().rules.get(ruleParseModel.getName().toLowerCase()));
  }

  /**
   * The metadata of the input the child model is given as, in the call of the parent model.
   */
  public static Optional<RuleInputEntry> getRuleInputEntry(ParseModel parentParseModel, ParseModel childParseModel) {
    Optional<RuleEntry> ruleEntry = getRuleEntry(parentParseModel);
    String inputName = childParseModel == null ? null : childParseModel.getElementName();
    if (!ruleEntry.isPresent() || inputName == null || !ruleEntry.get().hasRuleInput(inputName)) {
      return Optional.empty();
    }
    return Optional.of(ruleEntry.get().getRuleInput(inputName));
  }

  public static boolean isComponent(ParseModel parseModel) {
    return isKind(parseModel, RuleEntry.Kind.COMPONENT);
  }

  public static boolean isLayout(ParseModel parseModel) {
    return isKind(parseModel, RuleEntry.Kind.LAYOUT);
  }

  public static boolean isSupportingRule(ParseModel parseModel) {
    return isKind(parseModel, RuleEntry.Kind.SUPPORTING);
  }

  private static boolean isKind(ParseModel parseModel, RuleEntry.Kind kind) {
    Optional<RuleEntry> ruleEntry = getRuleEntry(parseModel);
    return ruleEntry.isPresent() && ruleEntry.get().getKind() == kind;
  }

  /**
   * The lower-case names of the layout rules.
   */
  public static Set<String> getLayoutRuleNames() {
    Set<String> names = new LinkedHashSet<>();
    for (Map.Entry<String, RuleEntry> entry : getMetadata().rules.entrySet()) {
      if (entry.getValue().getKind() == RuleEntry.Kind.LAYOUT) {
        names.add(entry.getKey());
      }
    }
    return Collections.unmodifiableSet(names);
  }

  /**
   * All the metadata as a dictionary from lower-case rule name to the rule's metadata.
   */
  public static Dictionary getSystemRuleMetadataDictionary() {
    Map<String, RuleEntry> rules = getMetadata().rules;
    String[] names = rules.keySet().toArray(new String[0]);
    Value[] values = new Value[names.length];
    for (int i = 0; i < names.length; i++) {
      values[i] = rules.get(names[i]).toValue();
    }
    return new Dictionary(names, values);
  }

  /**
   * The rules named in the property, split at commas.
   */
  static String[] getList(String property) {
    String value = getMetadata().properties.getProperty(property, "").trim();
    return value.isEmpty() ? new String[0] : value.split("\\s*,\\s*");
  }
}
