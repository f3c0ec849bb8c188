/*
 * Validates a FormConfig by picking, from its integer type, one nested form object and passing it
 * down through ValidateProcessModel.validateInContext. The context from the parent must be this
 * class's ValidationParams, because validate casts it. Before dispatch, the form's hidden-sections
 * value is stored in that shared params object so that element validators further down can read
 * it. The params' locale is appended to the location used for the nested form.
 */
package com.torneno.core.design.validation;

import com.torneno.core.design.validation.annotation.Validate;
import com.torneno.suiteapi.process.forms.FormConfig;

import java.lang.annotation.Annotation;
import java.util.Locale;
import java.util.Set;

public class FormConfigValidator extends Validator<FormConfig> {

  /**
   * Extends the map-level params with a locale and a mutable hiddenSections slot; one object is
   * passed down a form's subtree, so a value set here is visible to the validators that receive it
   * later.
   */
  public static class ValidationParams extends FormConfigMapValidator.ValidationParams {
    private Locale locale;
    private Integer hiddenSections;

    /**
     * Builds form-level params from map-level params by taking over their start-form flag,
     * variable keys and required mapping, then adding the locale.
     */
    public ValidationParams(FormConfigMapValidator.ValidationParams validationParams, Locale locale) {
      this(validationParams.isStartForm(), validationParams.getVariableKeys(), validationParams.getRequiredMapping(), locale);
    }

    public ValidationParams(boolean startForm, Set<String> variableKeys, Set<String> requiredMapping, Locale locale) {
      super(startForm, variableKeys, requiredMapping);
      this.locale = locale;
    }

    public Locale getLocale() {
      return this.locale;
    }

    public void setHiddenSections(Integer hs) {
      this.hiddenSections = hs;
    }

    public Integer getHiddenSections() {
      return this.hiddenSections;
    }
  }

  public FormConfigValidator() {
    super(Validate.class, FormConfig.class);
  }

  @Override
  public Object validate(ValidationContext vc, Annotation annotation, Location msg, Object containingObject,
      FormConfig objectToValidate, Object contextFromParent) {
    if (objectToValidate == null) {
      return null;
    }

    // Any other non-null context type throws ClassCastException here; a null context fails on the
    // next line.
    ValidationParams validationParams = (ValidationParams) contextFromParent;
    // Must happen before dispatch, because FormElementValidator reads getHiddenSections from this
    // same params object when checking required fields.
    validationParams.setHiddenSections(objectToValidate.getHiddenSections());
    Location msgWithLocale = msg.copyAppendingToLast(validationParams.getLocale());

    // Only the form that matches the type is validated; a type outside 0 to 3 matches no case and
    // passes with no check and no message.
    switch (objectToValidate.getType()) {
      case 0:
        if (objectToValidate.getDynamicForm() != null) {
          ValidateProcessModel.validateInContext(vc, msgWithLocale.copyWith("dynamicForm"), objectToValidate.getDynamicForm(), validationParams);
        }
        break;
      case 1:
        if (objectToValidate.getJspForm() != null) {
          ValidateProcessModel.validateInContext(vc, msgWithLocale.copyWith("jspForm"), objectToValidate.getJspForm(), validationParams);
        }
        break;
      case 2:
        // Unlike the other branches, a missing internal form is reported through vc.pm_val_nn,
        // using the location without the locale; the nested check runs only when that call returns
        // true.
        if (vc.pm_val_nn(msg.asMessage(vc.getLocale()), objectToValidate.getInternalForm())) {
          ValidateProcessModel.validateInContext(vc, msgWithLocale.copyWith("internalForm"), objectToValidate.getInternalForm(), validationParams);
        }
        break;
      case 3:
        if (objectToValidate.getUiExpressionForm() != null) {
          ValidateProcessModel.validateInContext(vc, msgWithLocale.copyWith("uiExpressionForm"), objectToValidate.getUiExpressionForm(), validationParams);
        }
        break;
    }
  return null;
  }

}
