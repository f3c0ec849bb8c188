/*
 * Reads a rule's metadata dictionary once, in the constructor, into immutable holders:
 * RuleInformation for the rule's own fields and one RuleInputMetadata for each input. The static
 * field helpers are shared by the nested classes. They turn a missing, null or wrongly typed field
 * into null, or into false for flags, so missing keys never throw. An inputs entry is skipped
 * when, after unwrapping, it cannot be read by field. asTypedValue turns the inputs into rule
 * parameters in list order.
 */
package com.torneno.exprdesigner;

import com.torneno.core.data.Dictionary;
import com.torneno.core.data.FieldAddressable;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.type.NamedTypedValue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The metadata of a rule as the designers hold it: a dictionary with the rule's name, description,
 * expression, folderId, ruleId, ruleUuid, version, isPersisted, isOfflineEnabled and its inputs (a
 * list of dictionaries with a name and a typeId).
 */
public class RuleMetadata {
  /**
   * NAME is used both for the rule's name and for each input's name.
   */
  static final String NAME = "name";
  static final String DESCRIPTION = "description";
  static final String EXPRESSION = "expression";
  static final String INPUTS = "inputs";
  static final String FOLDER_ID = "folderId";
  static final String RULE_ID = "ruleId";
  static final String RULE_UUID = "ruleUuid";
  static final String VERSION = "version";
  static final String IS_PERSISTED = "isPersisted";
  static final String IS_OFFLINE_ENABLED = "isOfflineEnabled";
  static final String TYPE_ID = "typeId";

  private final RuleInformation ruleInformation;
  private final List<RuleInputMetadata> ruleInputs;

  public RuleMetadata(Dictionary metadata) {
    this.ruleInformation = new RuleInformation(metadata);
    List<RuleInputMetadata> inputs = new ArrayList<>();
    // When the inputs field is missing, null or not a list, the rule has no inputs.
    Value<?> inputsValue = field(metadata, INPUTS);
    if (inputsValue != null && inputsValue.getValue() instanceof Object[]) {
      for (Object input : (Object[]) inputsValue.getValue()) {
        // Wrapped entries, such as variants, are unwrapped to their runtime storage; other entries
        // are used as they are.
        Object storage = input instanceof Value ? ((Value<?>) input).getRuntimeValue().getValue() : input;
        if (storage instanceof FieldAddressable) {
          inputs.add(new RuleInputMetadata((FieldAddressable) storage));
        }
      }
    }
    // Unmodifiable, because getRuleInputs returns this list directly.
    this.ruleInputs = Collections.unmodifiableList(inputs);
  }

  public RuleInformation getRuleInformation() {
    return ruleInformation;
  }

  public List<RuleInputMetadata> getRuleInputs() {
    return ruleInputs;
  }

  /**
   * The field's runtime value, or null when the field is absent or null.
   */
  static Value<?> field(FieldAddressable fields, String name) {
    // A null source is allowed and reads as if every field were missing.
    if (fields == null || fields.getIndex(name) == FieldAddressable.NOT_FOUND_INDEX) {
      return null;
    }
    Value<?> field = fields.getValue(name);
    return Value.isNull(field) ? null : field.getRuntimeValue();
  }

  static String stringField(FieldAddressable fields, String name) {
    Value<?> field = field(fields, name);
    return field == null || field.getValue() == null ? null : field.getValue().toString();
  }

  static Long longField(FieldAddressable fields, String name) {
    Value<?> field = field(fields, name);
    // Only numbers are accepted; text such as "12" gives null and is not parsed.
    return field == null || !(field.getValue() instanceof Number) ? null : ((Number) field.getValue()).longValue();
  }

  static boolean booleanField(FieldAddressable fields, String name) {
    Value<?> field = field(fields, name);
    // A missing or null flag reads as false.
    return field != null && field.booleanValue();
  }

  /**
   * The rule's own fields.
   */
  public static class RuleInformation {
    private final String name;
    private final String description;
    private final String expression;
    private final Long folderId;
    private final Long ruleId;
    private final String ruleUuid;
    private final Integer version;
    /**
     * Read from isPersisted. When that field is missing, the rule counts as new.
     */
    private final boolean persisted;
    private final boolean offlineEnabled;

    RuleInformation(Dictionary metadata) {
      this.name = stringField(metadata, NAME);
      this.description = stringField(metadata, DESCRIPTION);
      this.expression = stringField(metadata, EXPRESSION);
      this.folderId = longField(metadata, FOLDER_ID);
      this.ruleId = longField(metadata, RULE_ID);
      this.ruleUuid = stringField(metadata, RULE_UUID);
      Long versionField = longField(metadata, VERSION);
      // Read as a long and narrowed to an int, so a value outside the int range wraps.
      this.version = versionField == null ? null : versionField.intValue();
      this.persisted = booleanField(metadata, IS_PERSISTED);
      this.offlineEnabled = booleanField(metadata, IS_OFFLINE_ENABLED);
    }

    public String getName() {
      return name;
    }

    public String getDescription() {
      return description;
    }

    public String getExpression() {
      return expression;
    }

    public Long getFolderId() {
      return folderId;
    }

    public Long getRuleId() {
      return ruleId;
    }

    public String getRuleUuid() {
      return ruleUuid;
    }

    public Integer getVersion() {
      return version;
    }

    public boolean isOfflineEnabled() {
      return offlineEnabled;
    }

    /**
     * A rule that was never stored is created on save; a stored one gets a new version.
     */
    public boolean isNewRule() {
      return !persisted;
    }
  }

  /**
   * One input of the rule: its name and the id of its type.
   */
  public static class RuleInputMetadata {
    private final String name;
    private final Long typeId;

    RuleInputMetadata(FieldAddressable input) {
      this.name = stringField(input, NAME);
      this.typeId = longField(input, TYPE_ID);
    }

    public String getName() {
      return name;
    }

    public Long getTypeId() {
      return typeId;
    }

    /**
     * The inputs as the named parameters of a rule.
     */
    public static NamedTypedValue[] asTypedValue(List<RuleInputMetadata> inputs) {
      NamedTypedValue[] params = new NamedTypedValue[inputs.size()];
      for (int i = 0; i < params.length; i++) {
        // The name and type id may be null when the input's dictionary lacked them; they are
        // passed on as they are.
        params[i] = new NamedTypedValue(inputs.get(i).getName(), inputs.get(i).getTypeId());
      }
      return params;
    }
  }
}
