/*
 * Reports nulls on members marked with ValidateNull, sending each message through pm_val_amsg. A
 * null value produces one message. A non-null array or Collection produces one message per null
 * element, but only when the annotation's element or appendElement text is non-empty. getError
 * builds the text: it prefers an explicit message, then the location followed by a suffix, then a
 * default naming the location.
 */
package com.torneno.core.design.validation;

import com.torneno.core.design.validation.annotation.ValidateNull;

import java.lang.annotation.Annotation;
import java.util.Collection;
import java.util.Iterator;

class NullValidator extends Validator {
    public NullValidator() {
        super(ValidateNull.class, Object.class); 
    }

    /**
     * True when either string is non-empty, since empty strings count the same as null; an
     * annotation with both element texts empty turns the per-element check off.
     */
    private static boolean checkError(String errorMessage, String appendError) {
        if (errorMessage != null && errorMessage.length() == 0) {
            errorMessage = null;
        }
        if (errorMessage != null) {
            return true;
        }
        if (appendError != null && appendError.length() == 0) {
            appendError = null;
        }
        if (appendError != null) {
            return true;
        }
        return false;
    }

    /**
     * A non-empty errorMessage is used as is. Otherwise a non-empty appendError follows the
     * location's string form. Otherwise the default text naming the location is used.
     */
    private static String getError(Location msg, String errorMessage, String appendError) {
        if (errorMessage != null && errorMessage.length() == 0) {
            errorMessage = null;
        }
        if (errorMessage != null) {
            return errorMessage;
        }
        if (appendError != null && appendError.length() == 0) {
            appendError = null;
        }
        if (appendError == null) {
            return "Null not allowed: " + msg;            
        }
        return msg + appendError; 
    }

    @Override
    public Object validate(final ValidationContext validationContext, final Annotation annotation, final Location msg, 
            final Object containingObject, final Object objectToValidate, final Object contextFromParent) {
        ValidateNull vnul = (ValidateNull) annotation;
        if (objectToValidate == null) {
            String errorMessage = vnul.value(); 
            String appendError = vnul.appendValue();
            validationContext.pm_val_amsg(getError(msg, errorMessage, appendError));                      
            return null;
        }
        String elementError = vnul.element();
        String appendElementError = vnul.appendElement();
        if (!checkError(elementError, appendElementError)) {
            return null;
        }
        // Non-null values that are neither an object array nor a Collection produce no message
        // here.
        if (objectToValidate instanceof Object[]) {
            Object[] array = (Object[]) objectToValidate;
            for (Object element : array) {
                if (element == null) {
                    validationContext.pm_val_amsg(getError(msg, elementError, appendElementError));                    
                }
            }
            return null;
        }
        if (objectToValidate instanceof Collection) {
            Collection collection = (Collection) objectToValidate;
            for (Iterator i = collection.iterator(); i.hasNext();) {
                Object element = i.next();
                if (element == null) {
                    validationContext.pm_val_amsg(getError(msg, elementError, appendElementError));                    
                }
            }
        }
        return null;
    }
}
