/*
 * Validates an enabled Deadline according to its type: type 0 takes a relative value that is
 * either a number or an "=" expression, and type 1 takes an "=" expression only. Expressions are
 * run through the context's vex and written back into the deadline. A null deadline logs an error,
 * and a disabled deadline or any other type passes without checks.
 */
package com.torneno.core.design.validation;

import com.torneno.core.design.validation.annotation.Validate;
import com.torneno.suiteapi.process.Deadline;

import java.lang.annotation.Annotation;

public class DeadlineValidator extends Validator<Deadline> {
  
  public DeadlineValidator() {
    super(Validate.class, Deadline.class);
  }
  
  @Override
  public Object validate(ValidationContext vc, Annotation annotation, Location msg, Object containingObject,
                         Deadline objectToValidate, Object contextFromParent) {
    if (objectToValidate == null) {
      // The location is turned into text by string concatenation and prefixed to the error.
      vc.error(msg + "Deadline is null");
      return null;
    }
    // Disabled deadlines are not examined, so leftover values in a disabled deadline never produce
    // messages.
    if (!objectToValidate.getEnabled()) {
      return null;
    }
    boolean valid;
    // Only types 0 and 1 are checked; any other value leaves the switch without a message.
    switch (objectToValidate.getType()) {
    case 0:
      /*
       * Specifying a relative deadline:
       * <ul>
       * <li>Must be a number</li>
       * <li>or an expression</li>
       * </ul>
       */
      String relExp = objectToValidate.getRelativeExpression();
      valid = relExp != null && relExp.length() != 0;
      if (!valid) {
        vc.pm_val_amsg("Must specify a value for relative deadline if enabled.");
        return null;
      }
      // validateRelative repeats the emptiness check, so here it only decides between an
      // expression and a number.
      validateRelative(objectToValidate, vc, msg);
      break;
    case 1:
      /*
       * Absolute:
       * <ul>
       * <li>Must be an expression</li>
       * </ul>
       */
      String absExp = objectToValidate.getAbsoluteExpression();
      valid = absExp != null && absExp.length() != 0;
      if (!valid) {
        vc.pm_val_amsg("Must specify a value for absolute deadline if enabled.");
        return null;
      }
      validateAbsolute(objectToValidate, vc, msg);
      break;
    }
    return null;
  }

  private void validateRelative(Deadline objectToValidate, ValidationContext vc, Location msg) {
    String deadlineRelativeExpr = objectToValidate.getRelativeExpression();
    boolean valid;
    valid = deadlineRelativeExpr != null && deadlineRelativeExpr.length() != 0;
    if (valid) {
      // A leading "=" marks an expression; otherwise the text must parse as a double, so "2.5" is
      // accepted and "two" adds a message but leaves the value unchanged.
      if (deadlineRelativeExpr.startsWith("=")) {
        objectToValidate.setRelativeExpression(vc.vex(deadlineRelativeExpr, msg));
      } else {
        try {
          Double.parseDouble(deadlineRelativeExpr);
        } catch (NumberFormatException e) {
          vc.pm_val_amsg("Must specify either an expression or a number for relative deadline.");
        }
      }
    }
  }

  private void validateAbsolute(Deadline objectToValidate, ValidationContext vc, Location msg) {
    String absExp = objectToValidate.getAbsoluteExpression();
    boolean valid;
    valid = absExp != null && absExp.length() != 0;
    if (valid) {
      if (absExp.startsWith("=")) {
        objectToValidate.setAbsoluteExpression(vc.vex(absExp, msg));
      } else {
        // Any absolute value without a leading "=" is rejected, because absolute deadlines accept
        // no literal.
        vc.pm_val_amsg("Must specify an expression for absolute deadline.");
      }
    }
  }
}
