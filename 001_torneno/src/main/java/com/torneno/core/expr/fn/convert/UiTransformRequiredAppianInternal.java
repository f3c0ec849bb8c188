package com.torneno.core.expr.fn.convert;

import com.torneno.core.Constants;
import com.torneno.core.Data;
import com.torneno.core.data.Dictionary;
import com.torneno.core.data.Record;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.PropertyDescriptor;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.cdt.ButtonWidgetConstants;
import com.torneno.core.expr.portable.cdt.DynamicLinkConstants;
import com.torneno.core.expr.portable.cdt.ValidateAfter;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.expr.portable.environment.ExpressionEnvironment;
import com.torneno.core.util.PortableStrings;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.namespace.QName;

/*
 *  Scans a User Interface's configuration and adds a corresponding validation upon being 'required'.
 */
public final class UiTransformRequiredAppianInternal extends PublicFunction {

  public final static String FN_NAME = "uitransformrequired_appian_internal";
  private static final String VALUE_IS_REQUIRED = "AValueIsRequired";
  private static final String REFRESH = ValidateAfter.REFRESH.toString();

  private static final Value[] VALIDATIONS_PATH = { asValue("validations") };
  private static final Value[] REQUIRED_PATH = { asValue("required") };
  private static final Value[] FORCE_EXPANSION_PATH = new Value[] {
        asValue("@attributes"), asValue("@anyAttribute"),
        asValue("forceExpansion") };

  @Override
  public boolean supportsReferences() {
    return true;
  }

  @SuppressWarnings("unchecked")
  @Override
  public Value eval(final EvalPath evalPath, Value[] value, AppianScriptContext context) {

    // value[0] is the component, possibly a reference. value[1] is cast to a list of active
    // validation group names. value[2] is cast to a dictionary whose "invalidLayouts" field lists
    // invalid layout ids.
    Value originalValue = value[0];
    Value originalValueNoRef = originalValue.dereference();
    Value uiComponentValue = originalValueNoRef.getRuntimeValue();
    Value activeRequiredness = Type.LIST_OF_STRING.cast(value[1].dereference().getRuntimeValue(), context);
    Value<Dictionary> collectedValidations = Type.DICTIONARY.cast(value[2].dereference().getRuntimeValue(), context);
    Value invalidLayouts = collectedValidations.getValue().getValue("invalidLayouts").getRuntimeValue();
    // This is read from the dereferenced value before its runtime value is taken. A component that
    // arrived inside a Variant is therefore wrapped in one again by prepareResult.
    final boolean variantOutput = Type.VARIANT.equals(originalValueNoRef.getType());

    // A null component is returned as its unwrapped runtime value, not as the original argument.
    if (Value.isNull(uiComponentValue)) {
      return uiComponentValue;
    }

    Record uiComponentRecord = (Record) uiComponentValue.getValue();

    Value transformedComponent;
    // First we check if its a layout component
    if (UiCollectValidationAppianInternal.isSectionLayout(uiComponentRecord)
            || UiCollectValidationAppianInternal.isBoxLayout(uiComponentRecord)) {
      // For section and Box layout components we have a modified sequence of doing transformation.
      // First we check its invalid, when we add forceExpansion as true before we transform the component.
      if (isInvalidLayout(uiComponentValue, invalidLayouts)) {
        // The expanded layout is passed as both the original and the working value. Even when the
        // transformation changes nothing else, the forceExpansion edit is returned instead of the
        // untouched argument.
        Value transformedSectionLayout = setForceExpansion(context, uiComponentValue);
        transformedComponent = transformComponent(context, transformedSectionLayout, transformedSectionLayout,
                activeRequiredness, collectedValidations, invalidLayouts, uiComponentRecord);
      } else {
        transformedComponent = transformComponent(context, originalValue, uiComponentValue,
                activeRequiredness, collectedValidations, invalidLayouts, uiComponentRecord);
      }
    } else {
      //Any other types of components first we transform the component and then update
      //the transformed component.
      transformedComponent = transformComponent(context, originalValue, uiComponentValue,
        activeRequiredness, collectedValidations, invalidLayouts, uiComponentRecord);
    }
      return prepareResult(transformedComponent, variantOutput);
  }

  /**
   * @param result the expected return value
   * @param variantOutput whether we are going to return a variant at the end of the function call
   * @return The expected return value, wrapped in a Variant iff all of the following conditions are true:
   *            1) variantOutput flag is true
   *            2) The result is not already a Variant
   *            3) The result is not an lvalue
   */
  private static Value prepareResult(Value result, boolean variantOutput) {
    Type type = result.getType();
    // If this is an lvalue, reference, we are going to update the underlying reference down the line
    if (type.isLValueContextReferenceType()) {
      return result;
    }
    // For all other types, if this is not already a variant, and we're going to return a variant at the end of this function, wrap it in one
    if (variantOutput && !Type.VARIANT.equals(type)) {
      return Type.VARIANT.valueOf(new Variant(result));
    }
    return result;
  }

  /**
   * Performs transformation on CDT by getting 2:
   *  </br>
   * 1) Submittable button
   * </br>
   * 2) General Components
   * </br>
   * @param context Script Context
   * @param originalValue passed in value from {@link #eval(EvalPath, Value[], AppianScriptContext)}. Only returned if no modifications are necessary.
   * @param uiComponentValue the dereferenced value of the passed in value from {@link #eval(EvalPath, Value[], AppianScriptContext)}
   * @param activeRequiredness List of activated validation groups
   * @param validationGroups List of validation groups on each ui component. And invalid layouts list
   * @param invalidLayouts List of invalid layouts
   * @return the value of the transformed component
   */
  private static Value transformComponent(AppianScriptContext context, Value originalValue, Value uiComponentValue,
     Value activeRequiredness, Value validationGroups, Value invalidLayouts, Record uiComponentRecord) {
    Record uiComponent = (Record) uiComponentValue.getValue();
    Dictionary anyAttributes = Data.selectAnyAttributeDictionary(uiComponentValue);
    if (uiIsSubmittableComponent(uiComponent)) {

      Set<String> effectiveValidationGroups = UiCollectValidationAppianInternal.getValidationGroups(anyAttributes, true, context);
      boolean validateTagValue = getValidateTagValue(anyAttributes, context);

      // A button or dynamic link is inactive in two cases. One is when its validate tag is true
      // and one of its groups appears among the collected groups. The other is when it is
      // disabled.
      boolean isInactive = (validateTagValue && matchesValidationGroups(effectiveValidationGroups, validationGroups, context))
              || isDisabled(uiComponentValue, context);

      Value result = context.getValidationLifeCycle().onSaveCreation(uiComponentValue, isInactive, context);

      // This is an identity check. When the life cycle hands back the same object, nothing was
      // changed, so the original argument is returned, which may be a reference.
      if (result == uiComponentValue) {
        return originalValue;
      }

      return result;
    } else {
      return handleUnmarkedComponents(context, originalValue, uiComponentValue, activeRequiredness,
              validationGroups, invalidLayouts, uiComponentRecord);
    }
  }

  /**
   * Handles transformation on each ui Component.
   * @param context script context.
   * @param originalValue passed in value from {@link #eval(EvalPath, Value[], AppianScriptContext)}. Only returned if no modifications are necessary.
   * @param uiComponentValue the dereferenced value of the passed in value from {@link #eval(EvalPath, Value[], AppianScriptContext)}
   * @param activeRequiredness List of activated validation groups
   * @param validationGroups List of validation groups on each ui component. And invalid layouts list
   * @param invalidLayouts List of invalid layouts
   * @return the value of transformed component
   */
  private static Value handleUnmarkedComponents(AppianScriptContext context, Value originalValue, Value uiComponentValue,
     Value activeRequiredness, Value validationGroups, Value invalidLayouts, Record uiComponentRecord) {
    Type type = uiComponentValue.getType();
    QName datatypeQName = type.getQName();
    // Types listed as having no validations field are returned untouched, as are types lacking a
    // "validations" property.
    if (UiCollectValidationAppianInternal.dtsWithNoValidationsField.contains(datatypeQName)) {
      return originalValue;
    }

    int validationsIdx = type.getInstancePropertyIndex("validations");
    if(validationsIdx < 0) {
      // no such property
      return originalValue;
    }

    Dictionary anyAttributes = Data.selectAnyAttributeDictionary(uiComponentValue);
    Set<String> componentValidationGroups = UiCollectValidationAppianInternal.getValidationGroups(anyAttributes, false, context);
    boolean isRequired = UiCollectValidationAppianInternal.uiIsRequired(uiComponentValue, context);

    boolean areComponentValidationGroupsActivated = UiCollectValidationAppianInternal.areComponentValidationGroupsActivated(
            componentValidationGroups, activeRequiredness);

    // The element type of the validations list is needed to build a new validation record of the
    // right shape.
    Type validationMessageListType = uiComponentValue.getType().getInstanceProperties()[validationsIdx].getType();
    Type validationMessageType = validationMessageListType.typeOf();

    Value resultUiComponentValue;

    // The component's own validations are not kept if validations are deactivated for it
    // or if it is an invalid side-by-side layout.
    if (UiCollectValidationAppianInternal.deactivateValidations(uiComponentValue, anyAttributes, context)
            || UiCollectValidationAppianInternal.isSideBySideLayout(uiComponentRecord) && isInvalidLayout(uiComponentValue, invalidLayouts)) {
      // A required component with activated validation groups gets a single required validation
      if (areComponentValidationGroupsActivated) {
        if (isRequired) {
          // use the requiredMessage, if provided. 
          PropertyDescriptor[] ips = validationMessageType.getInstanceProperties();
          // Every field of the new validation is null except "message", which holds the custom or
          // default required text.
          Object fields[] = new Object[ips.length];
          for (int i = 0; i < fields.length; ++i) {
            if ("message".equals(ips[i].getName())) {
              fields[i] = getRequiredMessage(anyAttributes, context,context.getExpressionEnvironment());
            } else {
              fields[i] = ips[i].getType().nullOf();
            }
          }
          Record validationMessage = new Record(validationMessageType, fields);
          Value newValidationMessages = validationMessageListType.valueOf(new Record[] { validationMessage });
          resultUiComponentValue = uiComponentValue.update(context, newValidationMessages, VALIDATIONS_PATH);
        } else {
          // Validations are cleared entirely when a component with activated groups is not
          // required.
          resultUiComponentValue = uiComponentValue.update(context, Type.NULL.nullValue(), VALIDATIONS_PATH);
        }
      } else {
        // Validations are cleared entirely when the component's groups are not activated.
        resultUiComponentValue = uiComponentValue.update(context, Type.NULL.nullValue(), VALIDATIONS_PATH);
      }
    } else {
      Value validations = getFilteredValidations(uiComponentValue, context, areComponentValidationGroupsActivated);
      resultUiComponentValue = uiComponentValue.update(context, validations, VALIDATIONS_PATH);
    }
    // A required component whose validation groups are neither empty nor the default ones gets required set to false.
    if (isRequired && !componentValidationGroups.isEmpty() && !UiCollectValidationAppianInternal.DEFAULT_VALIDATION_GROUPS.equals(componentValidationGroups)) {
      // This is applied to the already updated value, so the validations change is kept; 0 stands
      // for false.
      return resultUiComponentValue.update(context, Type.BOOLEAN.valueOf(0), REQUIRED_PATH);
    }

    return resultUiComponentValue;
  }

  /*
   * Filter out the validations that are not applicable. Validations with an empty message are
   * always removed; if the component's validation groups are not activated, only the ones
   * validated on refresh are kept.
   */
  @SuppressWarnings("unchecked")
  static Value getFilteredValidations(Value uiComponentValue, AppianScriptContext context,
                                      boolean areComponentValidationGroupsActivated) {
    Type type = uiComponentValue.getType();
    int validationsIdx = type.getInstancePropertyIndex("validations");
    Type validationMessageListType = type.getInstanceProperties()[validationsIdx].getType();
    Record uiComponent = (Record) uiComponentValue.getValue();
    // The stored validations are read positionally by the same property index used to find the
    // list type.
    Record[] componentValidations = (Record[]) uiComponent.getAtIndex(validationsIdx);

    if (componentValidations == null) {
      // A component with no validations gives null, whereas one whose validations are all filtered
      // out gives an empty list.
      return Type.NULL.nullValue();
    }

    if (areComponentValidationGroupsActivated) {
        // remove all messages specifying an empty message
        List<Record> filtered = new ArrayList<Record>();
        for ( Record r : componentValidations ) {
            if ( !hasEmptyValidationMessage(r) ) {
                filtered.add(r);
            }
        }
        return validationMessageListType.valueOf(filtered.toArray(new Record[filtered.size()]));
    } else {
      List<Record> filtered = new ArrayList<Record>();
      for (Record r : componentValidations) {
        if ( !hasEmptyValidationMessage(r)) {
            // isRefresh receives the element type so each record can be wrapped as a value to read
            // its attributes.
            if ( isRefresh(validationMessageListType.typeOf(), r, context) ) {
              filtered.add(r);
            }
        }
      }
      return validationMessageListType.valueOf(filtered.toArray(new Record[filtered.size()]));
    }
  }



  /**
   *
   * @param componentVal : Component Value
   * @param invalidLayoutIdsVal Set of Layout Ids that are invalid.
   * @return True if the Component is an invalid layout
   */
  private static boolean isInvalidLayout(Value componentVal, Value invalidLayoutIdsVal) {
    if (Value.isNull(invalidLayoutIdsVal)) {
      return false;
    }
    Dictionary anyAttributes = Data.selectAnyAttributeDictionary(componentVal);
    // The component's "_cId" attribute is compared against every invalid id.
    String layoutId = (String) anyAttributes.getValue("_cId").getRuntimeValue().getValue();
    Object[] invalidlayoutIds = (Object[]) invalidLayoutIdsVal.getRuntimeValue().getValue();
    for (Object invalidlayoutId : invalidlayoutIds) {
      Object effectiveInvalidlayoutId = invalidlayoutId;
      // Ids may arrive wrapped in Variants. They are unwrapped so that plain strings compare
      // equal.
      if (invalidlayoutId instanceof Variant) {
        effectiveInvalidlayoutId = ((Variant) invalidlayoutId).getValue();
      }
       if (layoutId.equals(effectiveInvalidlayoutId)) {
         return true;
       }
    }
    return false;
  }

  /**
   * Set the forceExpansion field of the component to true
   * @param context Script Context.
   * @param componentVal : Component value of Section Layout.
   * @return the component value with forceExpansion property set to true
   */
  private static Value setForceExpansion(AppianScriptContext context, Value componentVal)
  {
    // The flag sits under @attributes/@anyAttribute, not among the typed fields of the layout.
    return componentVal.update(context, Type.BOOLEAN.valueOf(Constants.BOOLEAN_TRUE), FORCE_EXPANSION_PATH);
  }

  private static Value<String> asValue(String value) {
    return Type.STRING.valueOf(value);
  }

  private static boolean isDisabled(Value uiComponentValue, AppianScriptContext context) {
    try { // a component without the expected structure counts as not disabled
      return Data.select(uiComponentValue, new Value[] { Type.STRING.valueOf("disabled") },
          Value.FALSE, context).booleanValue();
    } catch (Exception e) {
      return false;
    }
  }

  /**
   * Returns the custom requiredness message if present.  If not present returns default message.
   *
   * @param anyAttributes
   *          A Dictionary with custom properties in the ui component. Same as one in
   *          {@link UiCollectValidationAppianInternal#getValidationGroups}.
   * @param session
   *          The session.
   * @return The custom requiredness message if present.  Otherwise the system, localized
   *         "AValueIsRequired" message.
   */
  private static String getRequiredMessage(Dictionary anyAttributes, Session session, ExpressionEnvironment expressionEnvironment) {
    // A missing attribute dictionary, a missing key or an empty string all fall back to the
    // localized system text keyed by VALUE_IS_REQUIRED.
    Value requiredMessageValue = (anyAttributes == null) ? null : anyAttributes.get("requiredMessage");
    String requiredMessage = requiredMessageValue == null ? null : Type.STRING.castStorage(requiredMessageValue, session);
    if (PortableStrings.isNullOrEmpty(requiredMessage)) {
      return expressionEnvironment.getPreparedBundle().getSystemDefinedText(session.getLocale(), VALUE_IS_REQUIRED);
    }
    return requiredMessage;
  }

  /**
   * Get the value of the '_a!validate=' expression. If there is no value of that tag, assume that it is false.
   * @param anyAttributes Dictionary of all attributes of a UI Component
   */
  static boolean getValidateTagValue(Dictionary anyAttributes, Session session) {
    Value validate = anyAttributes == null ? null : anyAttributes.get("validate");
    // Only a value that casts to BOOLEAN_TRUE counts. An absent tag or any other value is false.
    return validate != null && Constants.BOOLEAN_TRUE.equals(Type.BOOLEAN.castStorage(validate, session));
  }

  static boolean uiIsSubmittableComponent(Record uiComponentRecord) {
    if (uiComponentRecord == null) {
      return false;
    }
    QName dtQName = uiComponentRecord.getType().getQName();
    // Only buttons and dynamic links are submittable, and a null record is not.
    return ButtonWidgetConstants.QNAME.equals(dtQName) || DynamicLinkConstants.QNAME.equals(dtQName);
  }

  /**
   * Returns true if any validation group on the component applies to the button.
   */
  static boolean matchesValidationGroups(Set<String> componentValidationGroups, Value validationGroupsValue, Session session) {
    @SuppressWarnings("unchecked")
    Dictionary d = (Dictionary) validationGroupsValue.getValue();
    // Without collected validation groups, no button can match.
    if (d == null || d.isNull()) {
      return false;
    }
    Set<String> validationGroups = new HashSet<String>();
    // Groups from every field of the dictionary are merged into one set. Null fields and fields
    // that cast to null are skipped.
    for (Value field : d.getFieldsAsList()) {
      if (field == null) {
        continue;
      }
      String[] groups = Type.LIST_OF_STRING.castStorage(field, session);
      if (groups == null) {
        continue;
      }
      for (int i=0; i<groups.length; i++) {
          validationGroups.add(groups[i]);
      }
    }
    // An empty set of component groups never matches.
    for (String componentValidationGroup : componentValidationGroups) {
      if (validationGroups.contains(componentValidationGroup)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns true if the validateAfter value is "refresh" or absent.
   */
  static boolean isRefresh(Type validationMessageType,
      Record validationMessage, Session session) {
      String validateAfter = getValidateAfterTagValue(validationMessageType, validationMessage, session);
      // An absent or empty validateAfter counts as refresh. Such validations therefore survive the
      // filter applied when groups are not activated.
      return REFRESH.equals(validateAfter) || PortableStrings.isNullOrEmpty(validateAfter);
  }

  /** A validation message with an empty or null message means we should remove it. */
  static boolean hasEmptyValidationMessage(Record validationMessage) {
      String message = (validationMessage == null ) ? null : (String)validationMessage.get("message");
      return PortableStrings.isNullOrEmpty(message);
  }

  static String getValidateAfterTagValue(Type validationMessageType,
          Record validationMessage, Session session) {
    // The record is wrapped in a value so its anyAttribute dictionary can be selected.
    Value validationMessageValue = validationMessageType.valueOf(validationMessage);
    Dictionary anyAttributes = Data.selectAnyAttributeDictionary(validationMessageValue);
    Value validateAfter = anyAttributes == null ?
          null : anyAttributes.get("validateAfter");
    return validateAfter == null ? null : Type.STRING.castStorage(validateAfter, session);
  }
}
