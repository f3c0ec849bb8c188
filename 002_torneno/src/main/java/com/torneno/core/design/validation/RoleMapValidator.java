/*
 * Validates a role map by gathering all of its usernames into one set and passing them to the
 * validation context in a single validateUsername call. A null map is skipped.
 */
package com.torneno.core.design.validation;

import com.torneno.core.design.validation.annotation.Validate;
import com.torneno.suiteapi.common.RoleMap;

import java.lang.annotation.Annotation;
import java.util.Set;

public class RoleMapValidator extends Validator<RoleMap> {
  public RoleMapValidator() {
    super(Validate.class, RoleMap.class);
  }

  @Override
  public Object validate(ValidationContext validationContext, Annotation annotation, Location msg, Object containingObject,
          RoleMap objectToValidate, Object contextFromParent) {
    if (null == objectToValidate)
      return null;

    Set<String> usernames = objectToValidate.getAllUsernames();
    validationContext.validateUsername(usernames);

    return null;
  }
}
