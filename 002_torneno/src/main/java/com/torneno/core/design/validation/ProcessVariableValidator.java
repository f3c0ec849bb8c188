/*
 * Checks a process variable's key and type and registers the variable with the validation context.
 * It then validates the variable's expression with five domains barred and stores the returned
 * expression back on the variable.
 */
package com.torneno.core.design.validation;

import com.torneno.core.design.validation.annotation.Validate;
import com.torneno.core.expr.Domain;
import com.torneno.suiteapi.process.ProcessVariable;

import java.lang.annotation.Annotation;
import java.util.HashSet;
import java.util.Set;

/**
 * Validates a process variable's name and type, and that its expression uses none of the disallowed domains.
 */
public class ProcessVariableValidator extends Validator<ProcessVariable> {
  /**
   * Domains that a process variable's expression may not use. The set is filled once in the static
   * block and shared by all instances.
   */
  private static final Set<Domain> DISALLOWED_DOMAINS_PV_EXPR = new HashSet<Domain>();
  /**
   * Reserved names. A key is compared in lowercase, so "True" or "SELF" also match.
   */
  private static final Set<String> TV_RESERVED_WORDS;

  static {
    DISALLOWED_DOMAINS_PV_EXPR.add(Domain.PP);
    DISALLOWED_DOMAINS_PV_EXPR.add(Domain.TP);
    DISALLOWED_DOMAINS_PV_EXPR.add(Domain.MSG);
    DISALLOWED_DOMAINS_PV_EXPR.add(Domain.AC);
    DISALLOWED_DOMAINS_PV_EXPR.add(Domain.PV);

    TV_RESERVED_WORDS =new HashSet<String>();
    TV_RESERVED_WORDS.add("true"); //$NON-NLS-1$
    TV_RESERVED_WORDS.add("false"); //$NON-NLS-1$
    TV_RESERVED_WORDS.add("exitnode"); //$NON-NLS-1$

    TV_RESERVED_WORDS.add("self"); //$NON-NLS-1$
    // Do not allow "null" -- it is a keyword
    TV_RESERVED_WORDS.add("null"); //$NON-NLS-1$
  }

  public ProcessVariableValidator() {
    super(Validate.class, ProcessVariable.class);
  }

  @Override
  public Object validate(ValidationContext vc, Annotation annotation, Location msg,
          Object containingObject, ProcessVariable objectToValidate, Object contextFromParent) {

    if (null == objectToValidate)
      return null;

    String key=objectToValidate.getKey();
    boolean validName = true;
    // A null key is treated as empty, so it fails the name check.
    if (null==key)
      key="";
    key=key.toLowerCase();
    if (key.length()==0)
      validName = false;
    else if (key.startsWith("_"))    // no leading underscore
      validName = false;
    else if (TV_RESERVED_WORDS.contains(key))
      validName = false;

    if (!validName)
      vc.pm_val_amsg("Process variable name is invalid; cannot start with underscore, or match reserved words.");
    if (objectToValidate.getType().intValue() == 0)
      vc.pm_val_amsg("Process variable type must be defined.");

    // Runs even when the checks above have reported problems, so an invalid variable is still
    // registered.
    vc.addProcessVariable(objectToValidate);

    // The location uses the key as returned by getKey, not the lowercased copy. The result of
    // vc.vex replaces the stored expression.
    objectToValidate.setExpression(vc.vex(objectToValidate.getExpression(), msg.copyWith(objectToValidate.getKey(),"expression"),DISALLOWED_DOMAINS_PV_EXPR,"cannot be used in process variable expressions"));

    return null;
  }
}
