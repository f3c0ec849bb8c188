/*
 * Validates a map from Locale to FormConfig by sending each non-null FormConfig to
 * ValidateProcessModel with a FormConfigValidator.ValidationParams built from this validator's
 * parameters and the entry's locale. The parameters record whether the form is a start form, the
 * known variable keys and a set of required mappings, and they reach every locale's form config
 * unchanged.
 */
package com.torneno.core.design.validation;

import com.torneno.core.design.validation.annotation.Validate;
import com.torneno.suiteapi.process.forms.FormConfig;
import com.torneno.suiteapi.process.forms.FormConfigMap;

import java.lang.annotation.Annotation;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class FormConfigMapValidator extends Validator<FormConfigMap> {

  /**
   * Parent context the caller supplies; the two-argument constructor gives requiredMapping a new
   * empty HashSet, so for objects built that way its getter never returns null.
   */
  public static class ValidationParams {
    private boolean    startForm;
    private Set<String> variableKeys;
    private Set<String> requiredMapping;

    public ValidationParams(boolean startForm, Set<String> variableKeys) {
      this(startForm, variableKeys, new HashSet<String>());
    }

    public ValidationParams(boolean startForm, Set<String> variableKeys, Set<String> requiredMapping) {
      this.startForm = startForm;
      this.variableKeys = variableKeys;
      this.requiredMapping = requiredMapping;
    }

    public boolean isStartForm() {
      return startForm;
    }

    public Set<String> getVariableKeys() {
      return variableKeys;
    }

    public Set<String> getRequiredMapping() {
      return requiredMapping;
    }
    
  }

  public FormConfigMapValidator() {
    super(Validate.class, FormConfigMap.class);
  }

  @Override
  public Object validate(ValidationContext vc, Annotation annotation, Location msg, Object containingObject,
                         FormConfigMap objectToValidate, Object contextFromParent) {
    if (objectToValidate == null) {
      return null;
    }
    // contextFromParent must be this class's ValidationParams, and it is not checked for null
    // before being wrapped per locale.
    ValidationParams validationParams = (ValidationParams) contextFromParent;

    Set<Map.Entry<Locale, FormConfig>> entrySet = objectToValidate.entrySet();
    // All entries are validated under this one location, with nothing appended per locale here.
    if (msg == null) {
      msg = new Location("formConfigMap=");
    } else {
      msg = msg.copyWith("formConfigMap=");
    }
    for (Map.Entry<Locale, FormConfig> entry : entrySet) {
      FormConfig formConfig = entry.getValue();
      // Null form configs are skipped without a message, and the entry's locale goes into the
      // nested parameters.
      if (formConfig != null) {
        Locale locale = entry.getKey();
        ValidateProcessModel.validateInContext(vc, msg, formConfig, new FormConfigValidator.ValidationParams(validationParams, locale));
      }
    }
    return null;
  }
}
