/*
 * Wraps a free-form rule content object together with read-only and persisted flags and turns it
 * into a dictionary value. The constructor validates the content before casting it. asDictionary
 * then gathers the rule's name, description, readable expression, inputs and identity fields,
 * calling getReadableExpression and getRuleInputs along the way.
 */
package com.torneno.core.expr.fn.interfacedesigner;

import com.torneno.core.Expression;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.data.Dictionary;
import com.torneno.core.design.TypeTransformer;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.content.Content;
import com.torneno.suiteapi.rules.FreeformRule;
import com.torneno.suiteapi.type.NamedTypedValue;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;

import com.torneno.core.expr.exceptions.ScriptException;

public class TypedRuleMetadata {
  /**
   * Set once in the constructor. readOnly and isPersisted are unboxed in asDictionary, so they
   * must be non-null by then or a NullPointerException is thrown.
   */
  private final FreeformRule ruleContent;
  private final Boolean readOnly;
  private final Boolean isPersisted;

  public TypedRuleMetadata(Content ruleContent, final Boolean readOnly, final Boolean isPersisted) {
    Preconditions.checkNotNull(ruleContent, "Parameter ruleContent should not be null.");
    // only rule content of the free-form subtype is accepted
    Preconditions.checkArgument(ruleContent.getType().intValue() == 32, "Content is of unexpected type: %s", ruleContent.getType());
    // Both checks run before the cast below, so content of another type or subtype fails with
    // IllegalArgumentException rather than ClassCastException.
    Preconditions.checkArgument(ruleContent.getSubtype().intValue() == 1, "Content is of unexpected subtype: %s", ruleContent.getSubtype());

    this.ruleContent = (FreeformRule) ruleContent;
    this.readOnly = readOnly;
    this.isPersisted = isPersisted;
  }

  /**
   * Builds two parallel lists whose entries the Dictionary pairs by index, so every attribute name
   * must be added together with its value. The result has ten keys, or eleven when the content has
   * a parent, in which case folderId follows inputs.
   */
  public Value<Dictionary> asDictionary() {
    List<String> attributes = Lists.newArrayList();
    List<Value> values = Lists.newArrayList();

    attributes.add("name");
    values.add(Type.STRING.valueOf(ruleContent.getDisplayName()));

    attributes.add("description");
    values.add(Type.STRING.valueOf(ruleContent.getDescription()));

    attributes.add("expression");
    values.add(Type.STRING.valueOf(getReadableExpression()));

    attributes.add("inputs");
    values.add(Type.LIST_OF_DICTIONARY.valueOf(getRuleInputs()));

    if (ruleContent.getParent() != null) {
      attributes.add("folderId");
      values.add(Type.INTEGER.valueOf(ruleContent.getParent().intValue()));
    }

    // ruleId is always present, as an integer null when the content has no id, unlike folderId,
    // which is left out.
    attributes.add("ruleId");
    if (ruleContent.getId() != null) {
      values.add(Type.INTEGER.valueOf(ruleContent.getId().intValue()));
    } else {
      values.add(Type.INTEGER.nullValue());
    }

    attributes.add("ruleUuid");
    values.add(Type.STRING.valueOf(ruleContent.getUuid()));

    attributes.add("version");
    values.add(Type.INTEGER.valueOf(ruleContent.getVersionId().intValue()));

    attributes.add("readOnly");
    values.add(Type.BOOLEAN.valueOf(readOnly ? Type.BOOLEAN_TRUE : Type.BOOLEAN_FALSE));

    attributes.add("isPersisted");
    values.add(Type.BOOLEAN.valueOf(isPersisted ? Type.BOOLEAN_TRUE : Type.BOOLEAN_FALSE));

    attributes.add("isOfflineEnabled");
    // Read from the content's attribute map; a missing entry is reported as false.
    Boolean offlineEnabledAttrValue = (Boolean) ruleContent.getAttributes().get("offlineEnabled");
    if (offlineEnabledAttrValue == null) {
      // default is disabled
      values.add(Type.BOOLEAN.valueOf(Type.BOOLEAN_FALSE));
    } else {
      values.add(Type.BOOLEAN.valueOf(offlineEnabledAttrValue ? Type.BOOLEAN_TRUE : Type.BOOLEAN_FALSE));
    }

    return Type.DICTIONARY.valueOf(new Dictionary(attributes.toArray(new String[0]), values.toArray(new Value[0])));
  }

  @VisibleForTesting
  protected String getReadableExpression() {
    try {
      return Expression.retrieveExpression(ruleContent.getDefinition(), TypeTransformer.TYPE_ID_TO_TYPE_NAMESPACE_CURRENT);
    } catch (ScriptException e) {
      throw new AppianRuntimeException(ErrorCode.TYPE_ID_TO_NAMESPACE_CONVERSION);
    }
  }

  /**
   * Produces one two-key dictionary per parameter, name then typeId, in parameter order; null
   * params give an empty array.
   */
  public Dictionary[] getRuleInputs() {
    List<Dictionary> ruleInputsData = Lists.newArrayList();
    if (ruleContent.getParams() != null) {
      for (NamedTypedValue param : ruleContent.getParams()) {
        String[] ruleInputsAttributes = new String[2];
        Value[] ruleInputsValues = new Value[2];

        String name = param.getName();
        ruleInputsAttributes[0] = "name";
        ruleInputsValues[0] = Type.STRING.valueOf(name);

        Long typeId = param.getTypeRef().getId();
        ruleInputsAttributes[1] = "typeId";
        // The Long type id is narrowed with intValue, which keeps only the low 32 bits.
        ruleInputsValues[1] = Type.INTEGER.valueOf(typeId.intValue());

        Dictionary ruleInput =
            Type.DICTIONARY.valueOf(
                new Dictionary(ruleInputsAttributes, ruleInputsValues)).getValue();
        ruleInputsData.add(ruleInput);
      }
    }
    return ruleInputsData.toArray(new Dictionary[0]);
  }
}
