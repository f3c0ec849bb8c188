/*
 * Validates a security setting by passing only its native role map, when present, to
 * ValidateProcessModel.validateInContext. The caller's location is passed unchanged and no parent
 * context is given.
 */
package com.torneno.core.design.validation;

import com.torneno.core.design.validation.annotation.Validate;
import com.torneno.suiteapi.common.RoleMap;
import com.torneno.suiteapi.common.Security;

import java.lang.annotation.Annotation;

public class SecurityValidator extends Validator<Security> {
  public SecurityValidator() {
    super(Validate.class, Security.class);
  }

  @Override
  public Object validate(ValidationContext validationContext, Annotation annotation, Location msg, Object containingObject,
          Security objectToValidate, Object contextFromParent) {
    if (null == objectToValidate)
      return null;

    RoleMap nativeRoleMap = objectToValidate.getNative();
    // A null native map is skipped without any message.
    if (nativeRoleMap != null)
      ValidateProcessModel.validateInContext(validationContext, msg, nativeRoleMap, null);

    return null;
  }
}
