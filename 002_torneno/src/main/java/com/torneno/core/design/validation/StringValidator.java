package com.torneno.core.design.validation;

import com.torneno.core.design.validation.annotation.ValidateString;
import com.torneno.suiteapi.common.LocaleString;

import java.lang.annotation.Annotation;
import java.util.Collection;

/**
 * This validator relies on a ValidateString annotation for its parameters. It can be applied to a String, LocaleString, or collection thereof.
 */
class StringValidator extends Validator {

  /**
   * Raw Validator, so it accepts any object; arrays and collections are unwrapped below.
   */
  public StringValidator() {
    super(ValidateString.class, String.class, LocaleString.class);
  }

  @Override
  public Object validate(ValidationContext validationContext, Annotation annotation, Location msg,
      Object containingObject, Object objectToValidate, Object contextFromParent) {
    if (null == objectToValidate)
      return null;

    // If the object to be validated is an array, validate each value in the array.
    if (objectToValidate instanceof Object[]) {
      // Elements are validated recursively, so nested arrays and collections are unwrapped too.
      // Each element starts from the caller's msg, so appended location parts do not accumulate
      // across elements.
      Object[] oarray = (Object[])objectToValidate;
      for (Object object : oarray)
        validate(validationContext, annotation, msg, containingObject, object, contextFromParent);
      return null;
    }

    // If the object to be validated is a collection, validate each value in the collection.
    if (objectToValidate instanceof Collection<?>) {
      Collection<?> ocollection = (Collection<?>)objectToValidate;
      for (Object object : ocollection)
        validate(validationContext, annotation, msg, containingObject, object, contextFromParent);
      return null;
    }

    if (annotation instanceof ValidateString) {

      // Check validation criteria
      ValidateString validateString = (ValidateString)annotation;
      // Location precedence: a non-empty value replaces msg entirely, a non-empty append extends
      // it, and otherwise "Invalid string" is used only when there is no location.
      String value = validateString.value();
      String append = validateString.append();
      if (null != value && value.length() > 0)
        msg = new Location(value);
      else if (null != append && append.length() > 0)
        msg = (null == msg) ? new Location(append) : msg.copyWith(append);
      else if (null == msg || msg.isEmpty())
        msg = new Location("Invalid string");
      // nonBlank is the only rule checked; when it is false, every string passes.
      boolean nonBlank = validateString.nonBlank();

      // Then validate
      if (objectToValidate instanceof String) {
        String s = (String)objectToValidate;
        if (nonBlank && ValidationContext.isBlank(s))
          validationContext.pm_val_amsg(msg);
      } else if (objectToValidate instanceof LocaleString) {
        LocaleString ls = (LocaleString)objectToValidate;
        if (nonBlank && ValidationContext.isBlank(ls))
          validationContext.pm_val_amsg(msg);
      } else {
        // Other element types are logged, not reported as validation messages.
        LOG.error("Attempt to use ValidateString a class instance other than String or LocaleString ("
            + objectToValidate.getClass()
            + ") in "
            + ((null == containingObject) ? null : containingObject.getClass()));
      }

    } else {
      LOG.error("Attempt to use StringValidator with other than ValidateString annotation on "
          + objectToValidate.getClass()
          + " in "
          + ((null == containingObject) ? null : containingObject.getClass()));
    }
    return null;
  }
}
