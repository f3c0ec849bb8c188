/*
 * Registers a validator for Event whose validate method performs no checks and always returns
 * null.
 */
package com.torneno.core.design.validation;

import com.torneno.core.design.validation.annotation.Validate;
import com.torneno.suiteapi.process.events.Event;

import java.lang.annotation.Annotation;

public class EventValidator extends Validator<Event> {
  /**
   * Holds a node guiId to be used as parent context; validate in this class does not read
   * contextFromParent.
   */
  public static class ValidationParams {
    private Long guiId;

    public ValidationParams(Long guiId) {
      this.guiId = guiId;
    }

    public Long getGuiId() {
      return guiId;
    }
  }

  public EventValidator() {
    super(Validate.class, Event.class);
  }

  @Override
  public Object validate(ValidationContext validationContext, Annotation annotation, Location msg,
                         Object containingObject, Event objectToValidate, Object contextFromParent) {
    // Validation is currently turned off for this object.
    return null;
  }
}
