/*
 * Checks a TypedValue tree against the validation context. For each node it records the type id
 * for later id validation, converts the node to a Value and checks that value's stored data
 * against its Type, then walks nested TypedValue children depth-first. Failures are reported to
 * the context instead of being thrown, and validate always returns null.
 */
package com.torneno.core.design.validation;

import com.torneno.core.API;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.design.validation.annotation.Validate;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.util.DatatypeUtils;

import java.lang.annotation.Annotation;

public class TypedValueValidator extends Validator<TypedValue> {
    
    public TypedValueValidator(){
		super(Validate.class,
				TypedValue.class);
    }

    public Object validate(ValidationContext vc, Annotation annotation, Location msg, Object containingObject, TypedValue objectToValidate, Object contextFromParent){
    	extractAllTypesFromTypedValue(vc, objectToValidate);
     	return null;
    }
    
    private void extractAllTypesFromTypedValue(ValidationContext vc, TypedValue objectToValidate) {
   		if (objectToValidate==null) { return; }
   		Long typeId = DatatypeUtils.getPreDmiType(objectToValidate);
   		// A node without a type id is skipped together with all of its nested children.
   		if (typeId==null) { return; }
   		vc.validateId(ValidationContext.Table.TYPE, typeId);
   		Object acpValue = objectToValidate.getValue();
   		try {
	   		Value value = API.typedValueToValue(objectToValidate);
	   		validateValue(vc, value);
   		} catch(Exception e) {
   			vc.error("The data is invalid for at least one type/value", e);
   			vc.setIllegalIds(true);
   			return;
   		}
   		// Recursion follows the raw value held by the TypedValue, not the converted Value.
   		if (acpValue instanceof TypedValue) {
   			TypedValue nestedTypedValue = (TypedValue)acpValue;
   			extractAllTypesFromTypedValue(vc,nestedTypedValue);
   		} else if (acpValue instanceof TypedValue[]) {
   			TypedValue[] nestedTypedValues = (TypedValue[])acpValue;
   			for (TypedValue nestedTypedValue : nestedTypedValues) {
   				if (nestedTypedValue==null) { continue; }
   				extractAllTypesFromTypedValue(vc,nestedTypedValue);
  			}
   		}	
   	}
    
    private void validateValue(ValidationContext vc, Value value) {
    	if (value == null) { return ; }
	    Type type = value.getType();
	    Object storageValue = value.getValue();
	
	    // Bean types bypass Type.validate, so only username and nested Value contents are checked
	    // for them.
	    if (!Type.BEAN.equals(type) && !Type.LIST_OF_BEAN.equals(type)) {
	    	type.validate(storageValue, true);
	    }
	    if (Type.USERNAME.equals(value.getType())) {
	           vc.validateUsername((String)storageValue);
	    } else if (Type.LIST_OF_USERNAME.equals(value.getType())) {
	           vc.validateUsername((String[])storageValue);
	    } else if (storageValue instanceof Value) {
	        Value variant = (Value)storageValue;
	        validateValue(vc, variant);
	    } else if (storageValue instanceof Value[]) {
	        Value[] variants = (Value[])storageValue;
	        for (Value variant : variants) {
	            validateValue(vc, variant);
	        }
	    }
	}
}
