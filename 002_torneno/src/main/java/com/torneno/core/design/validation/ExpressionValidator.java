/*
 * Validates expression values on fields marked with ValidateExpression, for String and
 * LocaleString targets. Arrays and Collections are unpacked, and each element is validated
 * recursively with the same annotation and context. For a single value the annotation picks the
 * location used in messages, then the value goes to the context's vex, whose result is returned;
 * use with another annotation or another value type is logged and returns null.
 */
package com.torneno.core.design.validation;

import com.torneno.core.design.validation.annotation.ValidateExpression;
import com.torneno.core.expr.Domain;
import com.torneno.suiteapi.common.LocaleString;

import java.lang.annotation.Annotation;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

class ExpressionValidator extends Validator {

  public ExpressionValidator() {
    super(ValidateExpression.class, String.class, LocaleString.class);
  }

  @Override
  public Object validate(ValidationContext validationContext, Annotation annotation, Location msg,
                         Object containingObject, Object objectToValidate, Object contextFromParent) {
    if (objectToValidate == null) {
      return null;
    }
    if (objectToValidate instanceof Object[]) {
      Object[] array = (Object[]) objectToValidate;
      for (Object element : array) {
        // Recursion also handles nested arrays or collections, but element results are discarded,
        // so only a single value ever returns a vex result.
        validate(validationContext, annotation, msg, containingObject, element, contextFromParent);
      }
      return null;
    }

    if (objectToValidate instanceof Collection) {
      Collection collection = (Collection) objectToValidate;
      Iterator iterator = collection.iterator();
      while (iterator.hasNext()) {
        Object element = iterator.next();
        validate(validationContext, annotation, msg, containingObject, element, contextFromParent);
      }
      return null;
    }

    if (annotation instanceof ValidateExpression) {
      ValidateExpression validateExpression = (ValidateExpression) annotation;
      boolean forbidByReference = validateExpression.forbidByReference();
      String disallowedDomainMsg = validateExpression.disallowedDomainValue();
      String value = validateExpression.value();
      String append = validateExpression.append();
      boolean onlyOnPrefix = validateExpression.onlyOnPrefix();
      // Location order: a non-empty value replaces the incoming location; otherwise a non-empty
      // append extends it, or starts a new one if it is null; otherwise a null or empty location
      // becomes "Invalid expression".
      if (value != null && value.length() > 0) {
        msg = new Location(value);
      } else if (append != null && append.length() > 0) {
        if (msg == null) {
          msg = new Location(append);
        } else {
          msg = msg.copyWith(append);
        }
      } else if (msg == null || msg.isEmpty()) {
        msg = new Location("Invalid expression");
      }
      // The disallowed-domain set is passed empty, so only the message text and forbidByReference
      // come from the annotation.
      Set<Domain> disallowedDomainsSet = new HashSet<Domain>();
      if (objectToValidate instanceof String) {
        String expression = (String) objectToValidate;
        // With onlyOnPrefix set, strings not starting with "=" are skipped and null is returned:
        // "=a+b" is checked but "abc" is not.
        if (!onlyOnPrefix || expression.startsWith("=")) {
          return validationContext.vex(expression, msg, disallowedDomainsSet, disallowedDomainMsg, forbidByReference);
        }
      } else if(objectToValidate instanceof LocaleString) {
        LocaleString expression = (LocaleString)objectToValidate;
        // LocaleString values use the shorter vex overload, so forbidByReference, onlyOnPrefix and
        // the disallowed-domain message have no effect on them.
        return validationContext.vex(expression, msg);
      } else { 
        LOG.error("Attempt to use ValidateExpression a class instance other than String or LocaleString (" + objectToValidate.getClass() + ") in "
            + (containingObject != null ? containingObject.getClass() : null));
      }        
    } else {
      LOG.error("Attempt to use ExpressionValidator with other than ValidateExpression annotation on "
          + objectToValidate.getClass() + " in " + (containingObject != null ? containingObject.getClass() : null));
    }
    return null;
  }
}
