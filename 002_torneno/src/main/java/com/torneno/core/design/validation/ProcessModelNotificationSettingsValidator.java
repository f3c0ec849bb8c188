/*
 * Validates notification settings. Each user entry among usersAndGroups has its string id checked
 * by validateUsername. A non-empty recipients expression is passed to vc.vex with the location
 * extended by "notificationSettings" and "expressions", and the returned value replaces the stored
 * expression. The settings object is changed in place and null is returned, so the caller writes
 * nothing back.
 */
package com.torneno.core.design.validation;

import com.torneno.core.design.validation.annotation.Validate;
import com.torneno.suiteapi.common.LocalObject;
import com.torneno.suiteapi.process.ProcessModelNotificationSettings;

import java.lang.annotation.Annotation;

/**
 * Validator for {@link ProcessModelNotificationSettings}.
 */
public class ProcessModelNotificationSettingsValidator extends Validator<ProcessModelNotificationSettings> {

    public ProcessModelNotificationSettingsValidator() {
        super(Validate.class, ProcessModelNotificationSettings.class); 
    }

    @Override
    public Object validate(final ValidationContext vc,final Annotation annotation, final Location msg, final Object containingObject, final ProcessModelNotificationSettings objectToValidate, final Object contextFromParent) {
        if (objectToValidate == null) {
            return null;
        }
        LocalObject[] usersAndGroups = objectToValidate.getUsersAndGroups();
        if (usersAndGroups != null) {
            for (LocalObject userAndGroup : usersAndGroups) {
                Integer type = userAndGroup.getType();
                // 4097 is the user type code
                if (type != null && 4097 == type.intValue()) {
                    String username = userAndGroup.getStringId();
                    vc.validateUsername(username);
                }
            }
        }
        
        String recipientsExpression = objectToValidate.getRecipientsExpression();
        // Null and empty expressions are left untouched and never passed to vc.vex.
        if (recipientsExpression != null && recipientsExpression.length() > 0) {
            objectToValidate.setRecipientsExpression(
                    vc.vex(recipientsExpression, msg.copyWith("notificationSettings", "expressions")));
        }
        return null;
    }
}
