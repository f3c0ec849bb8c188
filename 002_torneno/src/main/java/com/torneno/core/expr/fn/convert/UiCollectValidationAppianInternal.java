/*
 * Adds a UI component's validation groups to a running pair of group lists whenever the component
 * fails its requiredness or validation check. eval reads the accumulator dictionary and the
 * component, asks three static checks whether the component has no value, is required, or carries
 * validation messages, and returns a new dictionary with the updated lists. The checks share
 * synchronized sets of datatype names found to lack a given field, so later calls on those types
 * skip the field lookup.
 */
package com.torneno.core.expr.fn.convert;

import com.torneno.core.data.Dictionary;
import com.torneno.core.data.Record;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.op.Select;
import com.torneno.core.expr.portable.common.Session;
import com.google.common.base.Strings;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import javax.xml.namespace.QName;

public final class UiCollectValidationAppianInternal extends Function {

  /**
   * Keys of both the accumulator dictionary and the returned one.
   */
  private static final String[] KEYS = { "requiredness", "validations" };
  
  private static final Pattern SPLIT_ON_WHITESPACE = Pattern.compile("\\s+");
  
  /**
   * Group used when the component names no groups or an empty string.
   */
  static final String[] DEFAULT_VALIDATION_GROUPS = new String[] {"__default__"};

  /**
   * These caches only grow in the shown code, and being synchronized they can be shared across
   * threads.
   */
  static final Set<QName> dtsWithNoValueField = Collections.synchronizedSet(new HashSet<QName>());

  static final Set<QName> dtsWithNoRequiredField = Collections.synchronizedSet(new HashSet<QName>());

  static final Set<QName> dtsWithNoValidationsField = Collections.synchronizedSet(new HashSet<QName>());

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
    return eval(value, context);
  }

  protected Value eval(Value[] value, AppianScriptContext context) {
    // The first argument is the accumulator dictionary and the second is the component; a
    // component with no record leaves the accumulator unchanged.
    Value uiComponent = value[1].getRuntimeValue();
    Record uiComponentRecord = (Record) uiComponent.getValue();
    if (uiComponentRecord == null) {
      return value[0];
    }

    Dictionary anyAttributes = Select.selectAnyAttributeDictionary(uiComponent);

    boolean hasNoValue = uiHasNoValue(uiComponent, anyAttributes, context);
    // Requiredness and validation failures exclude each other: requiredness is checked only when
    // there is no value, and validation messages only when there is one.
    boolean failedRequiredness = hasNoValue && uiIsRequired(uiComponent, context);
    boolean failedValidations = !hasNoValue && uiHasValidationMessages(uiComponentRecord, anyAttributes, context);

    if (!failedRequiredness && !failedValidations) {
      return value[0];
    }

    Value validationGroups = anyAttributes == null ? null : (Value) anyAttributes.get("validationGroups");
    String[] validationGroupsArray = getValidationGroups(validationGroups, context);

    Dictionary data = (Dictionary) value[0].getValue();
    Value requirednessList = (Value) data.get("requiredness");
    // Sets remove duplicate group names, so a group already listed is not added twice; the
    // returned lists have no guaranteed order.
    Set<String> requiredness = new HashSet<String>(8);
    if (requirednessList != null && !requirednessList.isNull()) {
      requiredness.addAll(Arrays.<String>asList(Type.LIST_OF_STRING.castStorage(requirednessList, context)));
    }
    Value validationsList = (Value) data.get("validations");
    Set<String> validations = new HashSet<String>(8);
    if (validationsList != null && !validationsList.isNull()) {
      validations.addAll(Arrays.<String>asList(Type.LIST_OF_STRING.castStorage(validationsList, context)));
    }

    // Example: a required component with no value and validationGroups "a b" adds "a" and "b" to
    // requiredness and leaves validations as they were.
    for (String validationGroup : validationGroupsArray) {
      if (failedRequiredness) {
        requiredness.add(validationGroup);
      }
      if (failedValidations) {
        validations.add(validationGroup);
      }
    }

    return Type.DICTIONARY.valueOf(new Dictionary(KEYS, new Value[] {
        Type.LIST_OF_STRING.valueOf(requiredness.toArray(new String[requiredness.size()])),
        Type.LIST_OF_STRING.valueOf(validations.toArray(new String[validations.size()])) }));
  }

  protected static String[] getValidationGroups(Value validationGroups, Session session) {
    if (validationGroups != null) {
      String validationGroupsStr = Type.STRING.castStorage(validationGroups, session);
      if (Strings.isNullOrEmpty(validationGroupsStr)) {
        return DEFAULT_VALIDATION_GROUPS;
      }
      // Whitespace runs of any length separate group names; limit 0 drops trailing empty strings.
      return SPLIT_ON_WHITESPACE.split(validationGroupsStr, 0);
    }
    return DEFAULT_VALIDATION_GROUPS;
  }

  static boolean uiHasNoValue(Value uiComponent, Dictionary anyAttributes, Session session) {
    // An explicit failedRequiredness attribute overrides the value-field test; it counts as no
    // value only when it casts to boolean true.
    Value failedRequiredness = anyAttributes == null ? null : (Value) anyAttributes.get("failedRequiredness");
    if (failedRequiredness == null) {
      Type type = uiComponent.getType();
      QName datatypeQName = type.getQName();
      if(dtsWithNoValueField.contains(datatypeQName)) {
        return false;
      }
      int idx = type.getInstancePropertyIndex("value");
      if (idx < 0) {
        // Remember types without a value field
        dtsWithNoValueField.add(datatypeQName);
        return false;
      }

      Record uiComponentRecord = (Record) uiComponent.getValue();
      Value fieldValue = uiComponentRecord == null ? null : uiComponentRecord.getValueAtIndex(idx);
      // A missing or null value field counts as no value.
      return fieldValue == null || fieldValue.isNull();
    } else {
      return Type.BOOLEAN_TRUE.equals(Type.BOOLEAN.castStorage(failedRequiredness, session));
    }
  }

  static boolean uiIsRequired(Value uiComponent, Session session) {
    Type type = uiComponent.getType();
    QName datatypeQName = type.getQName();
    if(dtsWithNoRequiredField.contains(datatypeQName)) {
      return false;
    }
    int idx = type.getInstancePropertyIndex("required");
    if (idx < 0) {
      // Remember types without a required field
      dtsWithNoRequiredField.add(datatypeQName);
      return false;
    }

    Record uiComponentRecord = (Record) uiComponent.getValue();
    Value fieldValue = uiComponentRecord == null ? null : uiComponentRecord.getValueAtIndex(idx);
    // Only a required field that casts to boolean true counts as required.
    return fieldValue != null && Type.BOOLEAN_TRUE.equals(Type.BOOLEAN.castStorage(fieldValue, session));
  }

  static boolean uiHasValidationMessages(Record uiComponentRecord, Dictionary anyAttributes, Session session) {
    Type type = uiComponentRecord.getType();
    QName datatypeQName = type.getQName();
    if(dtsWithNoValidationsField.contains(datatypeQName)) {
      return false;
    }
    // Unlike the other two checks, this looks up the field through the record instead of its
    // type's property index.
    int idx = uiComponentRecord.getIndex("validations");
    if (idx < 0) {
      // Remember types without a validations field
      dtsWithNoValidationsField.add(datatypeQName);
      return false;
    }
    Value fieldValue = uiComponentRecord.getValueAtIndex(idx);
    Record[] validationMessages = (Record[]) fieldValue.getValue();
    if (validationMessages == null) {
      return false;
    }
    // A single message record with a non-empty message is enough; null records and empty messages
    // are ignored.
    for (Record validationMessage : validationMessages) {
      if (validationMessage != null) {
        String message = (String) validationMessage.get("message");
        if (!Strings.isNullOrEmpty(message)) {
          return true;
        }
      }
    }
    return false;
  }
}
