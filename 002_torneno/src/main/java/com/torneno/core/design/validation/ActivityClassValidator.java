/*
 * Validates an activity class and hands each of its parameters to ActivityClassParameterValidator.
 * Outside quick mode, validate first settles the activity class schema id. It then rejects
 * duplicate keys across the regular and custom parameter lists, validates every parameter with
 * flags derived from its own ValidationParams, and runs vex over the output expressions when
 * asked. Next it checks that regular parameters and nested bean values carry schema ids and keys
 * that belong to the activity class schema. For attended nodes it also validates the form config
 * map and flags empty non-nullable custom parameters that have no form mapping.
 */
package com.torneno.core.design.validation;

import com.torneno.core.design.validation.annotation.Validate;
import com.torneno.suiteapi.process.ActivityClass;
import com.torneno.suiteapi.process.ActivityClassParameter;
import com.torneno.suiteapi.process.ActivityClassParameterSchema;
import com.torneno.suiteapi.process.ActivityClassSchema;
import com.torneno.suiteapi.process.exceptions.InvalidActivityClassSchemaException;
import com.torneno.suiteapi.process.forms.FormConfig;
import com.torneno.suiteapi.process.forms.FormConfigMap;

import java.lang.annotation.Annotation;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class ActivityClassValidator extends Validator<ActivityClass> {

  /**
   * Marker for custom parameter schema ids, kept as an int for comparisons with unboxed values and
   * as a Long.
   */
  private static final int CUSTOM_ACP = -1;
  private static final Long CUSTOM_ACP_LONG = -1L;

  /**
   * Options from the parent. checkOutputExpressions turns on vex of the output expressions, and
   * unattended is passed to each parameter (0 attended, 1 unattended). checkDeferredMutable is
   * passed on only for regular parameters.
   */
  public static class ValidationParams {
    private boolean checkOutputExpressions;
    private Long unattended = null;
    private boolean checkDeferredMutable;

    public ValidationParams() {
      this(false, null);
    }

    public ValidationParams(boolean checkOutputExpressions) {
      this(checkOutputExpressions, null);
    }

    public ValidationParams(boolean checkOutputExpressions, Long unattended) {
      this(checkOutputExpressions, unattended, false);
    }

    public ValidationParams(boolean checkOutputExpressions, Long unattended, boolean checkDeferredMutable) {
      this.checkOutputExpressions = checkOutputExpressions;
      this.unattended = unattended;
      this.checkDeferredMutable = checkDeferredMutable;
    }

    public boolean isCheckOutputExpressions() {
      return checkOutputExpressions;
    }

    public Long getUnattended() {
      return unattended;
    }

    public boolean isCheckDeferredMutable() {
      return checkDeferredMutable;
    }
  }

  public ActivityClassValidator() {
    super(Validate.class, ActivityClass.class);
  }

  @Override
  public Object validate(ValidationContext vc, Annotation annotation, Location msg, Object containingObject, ActivityClass objectToValidate, Object contextFromParent) {
    if (objectToValidate == null) {
      return null;
    }
    // No default is built here, unlike in ActivityClassParameterValidator, so the parent must pass
    // ValidationParams.
    ValidationParams validationParams = (ValidationParams)contextFromParent;
    Long unattended = validationParams.getUnattended();

    //Validate the ACS Id
    Long acSchemaId = null;
    // In quick mode acSchemaId stays null, and every parameter then receives null. Otherwise the
    // class's stored id is replaced when pm_valacm returns exactly one id for it, and the result
    // is written back before it is checked against the AC table.
    if (! vc.isQuickMode()) {
      // Secondary check, AC pointer might be incorrect & we need to fix it in order to proceed.
      Long[] acIds = vc.pm_valacm(new ActivityClass[] { objectToValidate });
      acSchemaId = objectToValidate.getAcSchemaId();
      if (acIds.length == 1) {
        acSchemaId = acIds[0];
        objectToValidate.setAcSchemaId(acSchemaId);
      }
      vc.validateId(ValidationContext.Table.AC, acSchemaId);
    }

    ActivityClassParameter[] params = objectToValidate.getParameters();
    Set<String> keys = new HashSet<String>();
    Set<String> keysUnfolded = new HashSet<String>();
    // Duplicates are checked against the lower-cased set, so "Key" and "key" count as duplicates,
    // while keysUnfolded keeps the original case. Null keys become "", so two null keys count as
    // duplicates. The first duplicate stops all further validation.
    Set<String> checkDuplicates = keys;
    if (params != null) {
    	for (ActivityClassParameter param : params) {
          String key = param.getKey();
          if (key == null) {
            key = "";
          }
          String keyUnfolded = key;
          key = key.toLowerCase();
          String checkKey = key;
          if (checkDuplicates.contains(checkKey)) {
            vc.error("Activity class parameter keys must be unique across custom and non-custom parameters");
            return null;
          }
          
          keysUnfolded.add(keyUnfolded);
          keys.add(key);
        }
    }
   
    // Custom keys are checked against the same lower-cased set, so a custom key that matches a
    // regular one in any case is also a duplicate.
    ActivityClassParameter[] cparams = objectToValidate.getCustomParameters();
    if (cparams!=null) {
    	for (ActivityClassParameter cparam : cparams) {
          String key = cparam.getKey();
          if (key == null) {
            key = "";
          }
          String keyUnfolded = key;
          key = key.toLowerCase();
          String checkKey = key;
          if (checkDuplicates.contains(checkKey)) {
            vc.error("Activity class parameter keys must be unique across custom and non-custom parameters");
            return null;
          }
          
          keysUnfolded.add(keyUnfolded);
          keys.add(key);
        }
    }

    // Regular parameters are validated as non-custom and may get the deferred-mutable check;
    // custom parameters below always have that check off.
    if (params != null) {
      for (ActivityClassParameter param : params) {
        ValidateProcessModel.validateInContext(vc, msg.copyWith(msg.isEmpty() ? "@activityClass" : "activityClass", "parameters"), param,
            new ActivityClassParameterValidator.ValidationParams(false, validationParams.getUnattended(), validationParams.isCheckDeferredMutable(), acSchemaId));
      }
    }
    if (cparams != null) {
      for (ActivityClassParameter param : cparams) {
        ValidateProcessModel.validateInContext(vc, msg.copyWith(msg.isEmpty() ? "@activityClass" : "activityClass", "customParameters"), param,
            new ActivityClassParameterValidator.ValidationParams(true, validationParams.getUnattended(), false, acSchemaId));
      }
    }
    // Each output expression is replaced in the original array by its vex result.
    if (validationParams.isCheckOutputExpressions()) {
      String[] expr = objectToValidate.getOutputExpressions();
      if (expr != null) {
        for (int i = 0; i < expr.length; i++) {
          expr[i] = vc.vex(expr[i], msg.copyWith(msg.isEmpty() ? "@activityClass" : "activityClass", "outputExpressions"));
        }
      }
    }

    // Runs after the parameters are validated, so nested values have already been vexed when their
    // schema ids are compared.
    pm_valacm(vc, acSchemaId, objectToValidate);

    FormConfigMap formConfigMap = objectToValidate.getFormConfigMap();
    // The lower-cased key set is passed in. After validation, the params object gives the keys
    // that still need a mapping, and these are matched below against lower-cased custom keys.
    if (unattended != null && unattended.intValue()==0 && formConfigMap != null) {
      FormConfigMapValidator.ValidationParams formConfigMapValidation = new FormConfigMapValidator.ValidationParams(false, vc.getProcessVariableKeys(), keys);
      ValidateProcessModel.validateInContext(vc, msg, formConfigMap, formConfigMapValidation);
      Set<String> unmappedAcs = formConfigMapValidation.getRequiredMapping();

      //Check to see which of the custom ACPs are non-nullable and
      //not attended in our Designer node that requires a mapping
      if (cparams != null && !isOnlyDynamicUi(formConfigMap)) {
        for (ActivityClassParameter param : cparams) {
          if (Long.valueOf(0L).equals(param.getNullable())) {
            String key = param.getKey();
            if (key==null) {
            	key="";
            }
            key = key.toLowerCase();
            if (unmappedAcs != null && unmappedAcs.contains(key)) {
              Object value = param.getValue();
              String expression = param.getExpression();
              if ((expression == null || "".equals(expression)) && (value == null || "".equals(value))) {
                vc.pm_val_amsg("Non-nullable custom ACP(s) for attended node(s) must have a form mapping or not be null: " + param.getName());
              }
            }
          }
        }
      }
    }

    return null;
  }

  /**
   * Collects the distinct form types in the map. The result is true only when all entries share
   * one type and it is the dynamic UI type, so an empty or null map gives false.
   */
  private boolean isOnlyDynamicUi(FormConfigMap formConfigMap) {
    Set<Integer> formTypes = new HashSet<Integer>();
    if (formConfigMap != null) {
      Set<Map.Entry<Locale, FormConfig>> formConfigs = formConfigMap.entrySet();
      for (Map.Entry<Locale, FormConfig> formConfig : formConfigs) {
        if (formConfig != null) {
          int formConfigType = formConfig.getValue().getType();
          formTypes.add(formConfigType);
        }
      }
    }
    // 3 is the dynamic UI form type
    return formTypes.size() == 1 && formTypes.contains(3);
  }

  /**
   * Checks that each regular parameter with a real schema id (not null, 0 or -1) names a parameter
   * of the activity class schema, and reports one error at the first that does not. A null regular
   * parameter list gets the same message. Afterwards, parameters and schema parameters are paired
   * by position, up to the shorter array, and bean values are descended into.
   */
  private void pm_valacm(ValidationContext vc, Long acSchemaId, ActivityClass objectToValidate) {
    //Skipped in quick mode.
    if (vc.isQuickMode()) {
      return;
    }
    ActivityClassSchema acSchema;
    try {
      acSchema = vc.getActivityClassSchema(acSchemaId);
    } catch (InvalidActivityClassSchemaException e) {
      vc.error("Invalid Activity Class Schema ID",e);
      return;
    }
    ActivityClassParameterSchema[] acpSchemas = acSchema.getParameters();
    ActivityClassParameter[] params = objectToValidate.getParameters();

    if (params==null) {
      vc.error("ACP Schema ID does not belong to parent Activity Class Schema");
      return;
    }

    for (ActivityClassParameter acp : params) {
      Long acpSchemaId = acp.getAcpSchemaId();

      if (acpSchemaId == null || acpSchemaId == 0 || acpSchemaId == CUSTOM_ACP) {
        continue;
      }

      //Check that it exists in the ACS's parameters
      boolean found = false;
      for (ActivityClassParameterSchema acpSchema : acpSchemas) {
        Long acpSchemaIdSupported = acpSchema.getId();
        if (acpSchemaIdSupported.equals(acpSchemaId)) {
          found = true;
          break;
        }
      }
      if (!found) {
        vc.error("ACP Schema ID does not belong to parent Activity Class Schema");
        return;
      }
    }

    // Nested bean validation
    for (int i = 0; i < Math.min(params.length, acpSchemas.length); i++) {
      validateNonCustomAcpIds(vc, params[i], acpSchemas[i]);
    }
  }

  /**
   * Parameters with a null, 0 or -1 schema id are skipped; the rest are checked against the ACP
   * table. A single bean value is matched with the schema's value cast to one schema. An array of
   * beans is matched either with one shared schema or with schemas by position.
   */
  private void validateNonCustomAcpIds(ValidationContext vc, ActivityClassParameter acp, ActivityClassParameterSchema schema) {
    Long acpSchemaId = acp.getAcpSchemaId();
    if (acpSchemaId == null) {
      return;
    }
    long acpSchemaIdValue = acpSchemaId; // For unboxing to compare with 0 and
                                         // -1.
    if (acpSchemaIdValue == 0 || acpSchemaIdValue == CUSTOM_ACP) {
      return;
    }

    vc.validateId(ValidationContext.Table.ACP, acpSchemaId);

    // This might be a BEAN parameter
    Object acpValue = acp.getValue();
    Object schemaValue = schema.getValue();

    // Only BEAN parameters are valid for below if-block.
    if (acpValue instanceof ActivityClassParameter) {
      ActivityClassParameter bean = (ActivityClassParameter) acpValue;
      validateBean(vc, acp, bean, (ActivityClassParameterSchema) schemaValue);
      return;
    } else if (acpValue instanceof ActivityClassParameter[]) {
      ActivityClassParameter[] acpValues = (ActivityClassParameter[]) acpValue;

      if (schemaValue instanceof ActivityClassParameterSchema) {
        for (int i = 0; i < acpValues.length; i++) {
          ActivityClassParameter bean = acpValues[i];
          validateBean(vc, acp, bean, (ActivityClassParameterSchema) schemaValue);
        }
      }

      if (schemaValue instanceof ActivityClassParameterSchema[]) {
        ActivityClassParameterSchema[] schemas = (ActivityClassParameterSchema[]) schemaValue;

        for (int i = 0; i < acpValues.length; i++) {
          ActivityClassParameter bean = acpValues[i];

          // fall back to the first schema when there are more values than schemas
          schema = (i >= schemas.length) ? schemas[0] : schemas[i];

          validateBean(vc, acp, bean, schema);
        }
      }
    }
  }

  /**
   * A bean must have a key equal to its schema's key; a null bean or a missing key is reported as
   * invalid data and marks the context as holding illegal ids. The bean's schema id passes when it
   * equals the schema's id or is 0 or -1, and then its nested parameters are paired by position
   * with the schema's nested schemas and checked in turn. For example, under a schema with key
   * "addr" and id 7, a bean with key "addr" and id 0 passes, while the same bean with id 9 or a
   * null id gets the ownership error.
   */
  private void validateBean(ValidationContext vc, ActivityClassParameter acp, ActivityClassParameter bean, ActivityClassParameterSchema acpSchema) {
    String beanKey = (bean != null) ? bean.getKey() : null;
    Long id = (bean != null) ? bean.getAcpSchemaId() : null;

    if (beanKey == null || beanKey.length() == 0) {
      vc.error("The data is invalid for at least one type/value");
      vc.setIllegalIds(true);
      return;
    }

    String expectedKey = acpSchema.getKey();
    if (!beanKey.equals(expectedKey)) {
      vc.error("ACP Schema ID does not belong to parent ACP Schema in child of " + acp.getKey() + ", key " + beanKey);
      return;
    }

    Long expectedId = acpSchema.getId();
    if (id != null && expectedId != null) {
      long idValue = id;
      long expectedValue = expectedId;
      if (idValue == expectedValue || idValue == 0 || idValue == CUSTOM_ACP) {
        // validate each bean's internal state
        if (bean != null) {
          // The casts expect the bean's value to be an array of nested parameters and the schema's
          // value to be an array of nested schemas.
          ActivityClassParameter[] params = (ActivityClassParameter[]) bean.getValue();
          ActivityClassParameterSchema[] acpSchemas = (ActivityClassParameterSchema[]) acpSchema.getValue();

          for (int i = 0; i < Math.min(params.length, acpSchemas.length); i++) {
            validateNonCustomAcpIds(vc, params[i], acpSchemas[i]);
          }
        }
        return;
      }
    }
    vc.error("ACP Schema ID does not belong to parent ACP Schema in child of " + acp.getKey() + ", key " + beanKey);
  }
}
