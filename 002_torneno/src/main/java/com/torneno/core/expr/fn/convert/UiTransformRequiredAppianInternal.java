/*
 * Implements an expression function that recomputes a UI component's validation messages and
 * required flag. The public eval dereferences the component, casts the active-requiredness list
 * and the validation-group dictionary, and delegates to the protected eval. prepareResult then
 * wraps the result in a variant when the input was one. Buttons and dynamic links are handed to
 * the context's validation life cycle with an inactive flag. Other components with a validations
 * field get a generated required message, a null list or a filtered list, read through static
 * helpers from the component's any-attribute dictionary.
 */
package com.torneno.core.expr.fn.convert;

import com.torneno.core.data.Dictionary;
import com.torneno.core.data.Record;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.op.Select;
import com.torneno.sail.ValidationLifeCycle;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.expr.portable.cdt.ButtonWidgetConstants;
import com.torneno.core.expr.portable.cdt.DynamicLinkConstants;
import com.torneno.core.expr.portable.cdt.ValidateAfter;
import com.torneno.util.BundleUtils;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import javax.xml.namespace.QName;

public final class UiTransformRequiredAppianInternal extends Function {
  
  /**
   * Resource bundle key looked up for the session locale when the component gives no
   * requiredMessage.
   */
  private static final String VALUE_IS_REQUIRED = "AValueIsRequired";
  /**
   * String form of the refresh setting; when required validation is not checked, messages whose
   * validateAfter equals it survive filtering.
   */
  private static final String REFRESH = ValidateAfter.REFRESH.toString();
  
  /**
   * Returning true lets arguments arrive as references; eval dereferences each one before reading
   * it.
   */
  public boolean supportsReferences() {
    return true;
  }
  
  /**
   * Single-step paths handed to Value.update to replace the validations and required fields of the
   * component.
   */
  private static final Value[] VALIDATIONS_PATH = new Value[] { Type.STRING.valueOf("validations") };
  private static final Value[] REQUIRED_PATH = new Value[] { Type.STRING.valueOf("required") };

  private static final Pattern SPLIT_ON_WHITESPACE = Pattern.compile("\\s+");
  
  /**
   * getValidationGroups returns this very instance in its default cases, so callers must not
   * modify the set they get back.
   */
  private static final Set<String> DEFAULT_VALIDATION_GROUPS =
    new HashSet<String>(Arrays.asList(UiCollectValidationAppianInternal.DEFAULT_VALIDATION_GROUPS));
  
  @Override
  public Value eval(final EvalPath evalPath, final Value[] args, final AppianScriptContext asCtx) {
    // The dereferenced value keeps the declared type for the variant check, while its runtime
    // value is what gets transformed.
    Value uiComponentValue = args[0];
    final Value uiComponentValueNoRef = uiComponentValue.dereference();
    uiComponentValue = uiComponentValueNoRef.getRuntimeValue();

    // Argument two becomes a list of strings; argument three becomes a dictionary whose field
    // values are lists of group names.
    final Value activeRequiredness = Type.LIST_OF_STRING.cast(args[1].dereference().getRuntimeValue(), asCtx);
    final Value validationGroups = Type.DICTIONARY.cast(args[2].dereference().getRuntimeValue(), asCtx);
    
    final boolean variantOutput = Type.VARIANT.equals(uiComponentValueNoRef.getType());
    // args[0] is passed unchanged so that an unmodified component comes back as the caller's
    // original value, reference included.
    final Value result = eval(args[0], uiComponentValue, activeRequiredness, validationGroups,asCtx);

    return prepareResult(result, variantOutput);
  }
  
  /**
   * Reference results pass straight through; a non-variant result is wrapped in a Variant when the
   * input component was itself a variant.
   */
  private Value prepareResult(final Value result, final boolean variantOutput) {
    final Type type = result.getType();
    if (type.isLValueContextReferenceType()) {
      return result;
    }
    if (variantOutput && !Type.VARIANT.equals(type)) {
      return Type.VARIANT.valueOf(new Variant(result));
    }
    
    return result;
  }
  
  /**
   * Returns originalValue whenever the component is left as is, otherwise a copy updated through
   * Value.update.
   */
  protected Value eval(final Value originalValue, Value uiComponentValue, final Value activeRequiredness, final Value validationGroups, final AppianScriptContext asCtx) {
    final Record uiComponent = (Record)uiComponentValue.getValue();
    if (uiComponent == null) {
      return originalValue;
    }
    
    final Dictionary anyAttributes = Select.selectAnyAttributeDictionary(uiComponentValue);
    // Submittable components are handed to the validation life cycle
    if (uiIsSubmittableComponent(uiComponent)) {
      final Set<String> effectiveValidationGroups = getValidationGroups(anyAttributes, true, asCtx); // if the validation groups are non-null, mix them in with the default groups
      final boolean validateTagValue = getValidateTagValue(anyAttributes, asCtx);
      
      // Inactive when the component has validate=true and one of its groups, defaults included,
      // appears in the supplied dictionary, or when it is disabled.
      final boolean isInactive = (validateTagValue && matchesValidationGroups(effectiveValidationGroups, validationGroups, asCtx)) || isDisabled(uiComponentValue, asCtx);
      
      final ValidationLifeCycle validationLifeCycle =  asCtx.getAppianTopParent().getValidationLifeCycle();
      
      final Value ret = validationLifeCycle.onSaveCreation(uiComponentValue, isInactive, asCtx);
      
      // Identity comparison: if the life cycle hands back the very same value, the caller's
      // original argument is returned instead.
      return (ret == uiComponentValue) ? originalValue : ret;
    }
    
    final Type type = uiComponentValue.getType();
    
    // some DTs don't have validation fields; components of these DTs are returned unchanged
    final QName dtQName = type.getQName();
    if (UiCollectValidationAppianInternal.dtsWithNoValidationsField.contains(dtQName)) {
      return originalValue;
    }
    
    final int validationsIdx = type.getInstancePropertyIndex("validations");
    if (validationsIdx < 0) {
      return originalValue;
    }
    
    // Without defaults: a component with no validationGroups attribute still gets the default set,
    // but explicit groups replace it.
    final Set<String> componentValidationGroups = getValidationGroups(anyAttributes, false, asCtx);
    final boolean isRequired = UiCollectValidationAppianInternal.uiIsRequired(uiComponentValue, asCtx);
    // True only if some component group is in the active requiredness list; a null list or an
    // empty group set gives false.
    final boolean checkRequiredValidation = checkRequiredValidation(componentValidationGroups, activeRequiredness);
    
    // The element type of the validations list is needed both to build a new message record and to
    // build the replacement list.
    final Type validationMessageListType = uiComponentValue.getType().getInstanceProperties()[validationsIdx].getType();
    final Type validationMessageType = validationMessageListType.typeOf();
    
    final Value resultUiComponentValue;
    if (UiCollectValidationAppianInternal.uiHasNoValue(uiComponentValue, anyAttributes,asCtx)) {
      // Empty component: a required component under active requiredness gets exactly one message;
      // in every other case its validations are set to null.
      if (checkRequiredValidation) {
        if (isRequired) {
          // Fields follow the message type's property order; only the field named message gets
          // text, from requiredMessage or the localized default, and all others get their type's
          // null.
          final Type.PropertyDescriptor[] ips = validationMessageType.getInstanceProperties();
          final Object[] fields = new Object[ips.length];
          for (int i = 0; i < fields.length; i++) {
            if ("message".equals(ips[i].getName())) {
              fields[i] = getRequiredMessage(anyAttributes, asCtx);
            } else {
              fields[i] = ips[i].getType().nullOf();
            }
          }
          final Record validationMessage = new Record(validationMessageType, fields, ips);
          
          final Value newValidationMessages = validationMessageListType.valueOf(new Record[] {validationMessage});
          resultUiComponentValue = uiComponentValue.update(asCtx, newValidationMessages, VALIDATIONS_PATH);
        } else {
          resultUiComponentValue = uiComponentValue.update(asCtx, Type.NULL.nullValue(), VALIDATIONS_PATH);
        }
      } else {
        resultUiComponentValue = uiComponentValue.update(asCtx, Type.NULL.nullValue(), VALIDATIONS_PATH);
      }
    } else {
      // Component has a value: existing messages are filtered rather than replaced, and a null
      // list is written back as null.
      final Record[] componentValidations = (Record[]) uiComponent.getAtIndex(validationsIdx);
      if (componentValidations == null) {
        resultUiComponentValue = uiComponentValue.update(asCtx, Type.NULL.nullValue(), VALIDATIONS_PATH);
      } else if (checkRequiredValidation) {
        // Under active requiredness every message with non-empty text is kept, whatever its
        // validateAfter setting.
        final List<Record> filtered = new ArrayList<Record>();
        for (final Record record : componentValidations) {
          if (!hasEmptyValidationMessage(record)) {
            filtered.add(record);
          }
        }
        final Value validations = validationMessageListType.valueOf(filtered.toArray(new Record[filtered.size()]));
        resultUiComponentValue = uiComponentValue.update(asCtx, validations, VALIDATIONS_PATH);
      } else {
        // A message is kept only if its text is non-empty and its validateAfter is the refresh
        // value or absent or empty.
        final List<Record> filtered = new ArrayList<Record>();
        for (final Record record : componentValidations) {
          if (!isValidationMessageEmptyOrNotRefresh(validationMessageType, record,asCtx)) {
            // Include the validation message only if it is a "refresh" run time validation
            filtered.add(record);
          }
        }
        
        final Value validations = validationMessageListType.valueOf(filtered.toArray(new Record[filtered.size()]));
        
        resultUiComponentValue = uiComponentValue.update(asCtx, validations, VALIDATIONS_PATH);
      }
    }
    
    // A required component whose explicit groups differ from the default set, even by one extra
    // name, gets required set to false; an empty group set or exactly the default groups leave it
    // unchanged.
    if (isRequired && !componentValidationGroups.isEmpty() && !DEFAULT_VALIDATION_GROUPS.equals(componentValidationGroups)) {
      return resultUiComponentValue.update(asCtx, Type.BOOLEAN.valueOf(0), REQUIRED_PATH);
    } else {
      return resultUiComponentValue;
    }
  }
  
  /**
   * Reads the disabled field, defaulting to false; any exception from the lookup or conversion
   * also counts as not disabled.
   */
  private boolean isDisabled(Value uiComponentValue, AppianScriptContext asCtx) {
    try {
      return Select.selectStringIndexFromRecord(uiComponentValue, "disabled", new Value[] { }, Value.FALSE, asCtx).booleanValue();
    } catch (Exception e) {
      return false;
    }
  }
  
  /**
   * True when the sets share at least one name, e.g. groups {a, b} against active [b, c] gives
   * true.
   */
  static boolean checkRequiredValidation(final Set<String> componentValidationGroups, final Value activeRequirednessValue) {
    if (activeRequirednessValue.isNull()) {
      return false;
    }
    
    final Set<String> activeRequiredness = new HashSet<String>(Arrays.asList((String[])activeRequirednessValue.getValue()));

    for (String componentValidationGroup : componentValidationGroups) {
      if (activeRequiredness.contains(componentValidationGroup)) {
        return true;
      }
    }
    
    return false;
  }

  /**
   * Null attributes, a missing validationGroups entry or an empty string yield the shared default
   * set. Otherwise "a  b" splits to {a, b}, and with includeDefaultGroups a new set holds the
   * defaults plus {a, b}.
   */
  static Set<String> getValidationGroups(final Dictionary anyAttributes, final boolean includeDefaultGroups, final Session session) {
    if (anyAttributes == null) {
      return DEFAULT_VALIDATION_GROUPS;
    }
    final Value validationGroups = (Value) anyAttributes.get("validationGroups");
    if (validationGroups == null) {
      return DEFAULT_VALIDATION_GROUPS;
    }
    
    final String validationGroupsStr = Type.STRING.castStorage(validationGroups, session);
    if (Strings.isNullOrEmpty(validationGroupsStr)) {
      return DEFAULT_VALIDATION_GROUPS;
    }
    
    // Limit 0 drops trailing empty strings, so an all-whitespace value gives an empty set, while
    // leading whitespace contributes an empty-string group.
    final Set<String> explicitGroups = new HashSet<String>(Arrays.asList(SPLIT_ON_WHITESPACE.split(validationGroupsStr, 0)));
    
    if (includeDefaultGroups) {
      final Set<String> groups = new HashSet<String>();
      groups.addAll(DEFAULT_VALIDATION_GROUPS);
      groups.addAll(explicitGroups);
      return groups;
    } else {
      return explicitGroups;
    }
  }
  
  /**
   * An empty or absent requiredMessage falls back to the bundle text for the session locale.
   */
  static String getRequiredMessage(final Dictionary anyAttributes, final Session session) {
    final Value requiredMessageValue = (anyAttributes == null) ? null : (Value) anyAttributes.get("requiredMessage");
    final String requiredMessage = (requiredMessageValue == null) ? null :
      Type.STRING.castStorage(requiredMessageValue, session);
    if (Strings.isNullOrEmpty(requiredMessage)) {
      return BundleUtils.getText(UiTransformRequiredAppianInternal.class, session.getLocale(), VALUE_IS_REQUIRED);
    } else {
      return requiredMessage;
    }
  }
  
  /**
   * Only a present validate attribute that casts to boolean true counts; a missing or other value
   * gives false.
   */
  static boolean getValidateTagValue(final Dictionary anyAttributes, final Session session) {
    final Value validate = (anyAttributes == null) ? null :
        (Value) anyAttributes.get("validate");
    return (validate != null) &&
        Type.BOOLEAN_TRUE.equals(Type.BOOLEAN.castStorage(validate, session));
  }
  
  /**
   * Only button widgets and dynamic links, matched by the record type's QName, count as
   * submittable.
   */
  static boolean uiIsSubmittableComponent(final Record uiComponentRecord) {
    if (uiComponentRecord == null) {
      return false;
    }
    
    final QName dtQName = uiComponentRecord.getType().getQName();
    return ButtonWidgetConstants.QNAME.equals(dtQName) || DynamicLinkConstants.QNAME.equals(dtQName);
  }
  
  /**
   * The dictionary's keys are ignored: non-null field values are cast to string lists and pooled,
   * and the component matches if any of its groups is in that pool.
   */
  static boolean matchesValidationGroups(final Set<String> componentValidationGroups, final Value validationGroupsValue, final Session session) {
    final Dictionary d = (Dictionary) validationGroupsValue.getValue();
    if ((d == null) || d.isNull()) {
      return false;
    }
    
    // flatten the field values into a set of validation group names
    final Set<String> validationGroups = new HashSet<String>();
    for (final Value field : d.getFields()) {
      if (field != null) {
        final String [] groups = Type.LIST_OF_STRING.castStorage(field, session);
        if (groups != null) {
          for (int i = 0; i < groups.length; i++) {
            validationGroups.add(groups[i]);
          }
        }
      }
    }

    for (final String componentValidationGroup : componentValidationGroups) {
      if (validationGroups.contains(componentValidationGroup)) {
        return true;
      }
    }
    
    return false;
  }

  /**
   * True means the message is dropped by the non-required filter in eval.
   */
  static boolean isValidationMessageEmptyOrNotRefresh(final Type validationMessageType, final Record validationMessage, final Session session) {
    return hasEmptyValidationMessage(validationMessage) || notRefresh(validationMessageType, validationMessage,session);
  }
  
  /**
   * A null or empty validateAfter counts as refresh, so such messages are not reported as
   * non-refresh.
   */
  static boolean notRefresh(final Type validationMessageType, final Record validationMessage, final Session session) {
    final String validateAfter = getValidateAfterTagValue(validationMessageType, validationMessage, session);
    return !REFRESH.equals(validateAfter) && !Strings.isNullOrEmpty(validateAfter);
  }
  
  /**
   * A null record, or a null or empty message string, counts as empty.
   */
  static boolean hasEmptyValidationMessage(final Record validationMessage) {
    final String message = (String) (validationMessage == null ? null : validationMessage.get("message"));
    return Strings.isNullOrEmpty(message);
  }
  
  /**
   * The record is wrapped as a value of the message type so its any-attribute dictionary can be
   * read; returns null when there is no validateAfter entry.
   */
  static String getValidateAfterTagValue(final Type validationMessageType, final Record validationMessage, final Session session) {
    final Value validationMessageValue = validationMessageType.valueOf(validationMessage);
    final Dictionary anyAttributes = Select.selectAnyAttributeDictionary(validationMessageValue);
    final Value validateAfter = (anyAttributes == null) ? null :
      (Value) anyAttributes.get("validateAfter");
    return (validateAfter == null) ? null :
      Type.STRING.castStorage(validateAfter, session);
  }
}
