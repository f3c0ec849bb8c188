/*
 * Checks one form element. Each text field that starts with '=' is validated as an expression by
 * vc.vex and replaced with the returned string; start forms use a stricter check that restricts
 * domains. The element's mapped-to name, lowercased, is removed from the shared required-mapping
 * set. An error is reported when a required element sits in a form whose hidden-sections value has
 * the 8 bit set. The context must be the FormConfigValidator.ValidationParams prepared by
 * FormConfigValidator.
 */
package com.torneno.core.design.validation;

import com.torneno.core.design.validation.annotation.Validate;
import com.torneno.core.expr.Domain;
import com.torneno.suiteapi.process.TypedVariable;
import com.torneno.suiteapi.process.forms.FormElement;
import com.google.common.collect.ImmutableSet;

import java.lang.annotation.Annotation;
import java.util.Set;

public class FormElementValidator extends Validator<FormElement> {

  /**
   * Domains handed to vc.vex for start-form expressions, together with the text 'cannot be used in
   * start forms'; built once as an immutable set.
   */
  private static final Set<Domain> DISALLOWED_DOMAINS_START_FORM_EXPR;
  static {
    ImmutableSet.Builder<Domain> builder = new ImmutableSet.Builder<Domain>();
    builder.add(Domain.PP);
    builder.add(Domain.TP);
    builder.add(Domain.MSG);
    builder.add(Domain.AC);
    DISALLOWED_DOMAINS_START_FORM_EXPR = builder.build();
  }

  public FormElementValidator() {
    super(Validate.class, FormElement.class);
  }

  @Override
  public Object validate(ValidationContext vc, Annotation annotation, Location msg, Object containingObject,
      FormElement objectToValidate, Object contextFromParent) {
    if (objectToValidate == null) {
      return null;
    }
    FormConfigValidator.ValidationParams validationParams = (FormConfigValidator.ValidationParams) contextFromParent;

    String name = objectToValidate.getName();
    // A null name becomes empty, so the locations built below still get a name segment.
    if (name == null) {
      name = "";
    }
    boolean startForm = validationParams.isStartForm();
    Set<String> variableKeys = validationParams.getVariableKeys();
    // When the params carry no variable keys, the process variable keys held by the context are
    // used instead.
    if (variableKeys == null) {
      variableKeys = vc.getProcessVariableKeys();
    }
    objectToValidate.setLabel(vexfe(vc, objectToValidate.getLabel(), startForm, msg.copyWith(name, "label"), variableKeys));
    objectToValidate.setInstructions(vexfe(vc, objectToValidate.getInstructions(), startForm, msg.copyWith(name, "instructions"), variableKeys));

    objectToValidate.setValue(vexfe(vc, objectToValidate.getValue(), startForm, msg.copyWith(name, "value"), variableKeys));

    TypedVariable[] expressions = objectToValidate.getExpressions();
    if (expressions != null) {
      for (int i = 0; i < expressions.length; i++) {
        // Each entry's value is read as a String, and all entries share the element's 'value'
        // location segment.
        expressions[i].setValue(vexfe(vc, (String) expressions[i].getValue(), startForm, msg.copyWith(name, "value"), variableKeys));
      }
    }

    String mappedTo = objectToValidate.getMappedTo();
    Set<String> requiredMapping = validationParams.getRequiredMapping();
    // Remove mapped element names from the required set
    if (requiredMapping != null && mappedTo != null) {
      // This changes the shared set itself, so names left in it afterwards are those no validated
      // element mapped to; because the mapped name is lowercased first, a stored key matches only
      // if it is lowercase too.
      requiredMapping.remove(mappedTo.toLowerCase());
    }

    if (objectToValidate.getRequired()) {
      Integer hiddenSections = validationParams.getHiddenSections();
      // Tests the bit with value 8; for example 12 (8 + 4) triggers the message and 4 does not,
      // and null skips the check.
      if ((hiddenSections != null) && ((hiddenSections.intValue() & 8) == 8)) {
        vc.pm_val_amsg("Form cannot have required fields and allow inline approval");
      }
    }
    return null;
  }

  /**
   * Returns expr unchanged when it is null, empty or lacks a leading '='; for example 'Name' is
   * kept, while '=x' goes to vc.vex. Start forms use the overload with the disallowed domains and
   * localPvs; other forms ignore localPvs.
   */
  private String vexfe(ValidationContext vc, String expr, boolean isStartForm, Location msg, Set<String> localPvs) {
    if (expr == null || expr.length() == 0 || !expr.startsWith("=")) {
      return expr;
    }
    if (isStartForm) {
      return vc.vex(expr, msg, DISALLOWED_DOMAINS_START_FORM_EXPR, "cannot be used in start forms", true, localPvs);
    } else {
      return vc.vex(expr, msg, true);
    }
  }
}
