package com.torneno.core.design.validation;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * A Validator represents validation logic which can be executed against
 * an instance of certain classes.
 */
public abstract class Validator<T> {
	
    protected static final Logger LOG = Logger.getLogger(Validator.class);

    /**
     * Collection of all Validators, keyed by the class they validate.
     * Each Validator registers itself when constructed.
     */
	private static Map<Class,List<Validator>> validators = new HashMap<Class,List<Validator>>();

	protected Class annotationToValidate;
	
	protected Class[] classesToValidate;
	
    /**
     * Constructing a validator registers it. Every instance is added under each class it names,
     * and its annotation is passed to PrioritizedValidator.
     */
    public Validator(Class annotationToValidate, Class... classesToValidate){
		this.annotationToValidate = annotationToValidate;
		this.classesToValidate = classesToValidate;
		
		PrioritizedValidator.supportAnnotation(annotationToValidate);
		for(Class classToValidate : classesToValidate){
			List<Validator> list = validators.get(classToValidate);
			if(list == null){
				list = new ArrayList<Validator>();
				validators.put(classToValidate, list);
			}
			// Lists are appended in construction order. Constructing the same validator class
			// twice registers two instances.
			list.add(this);
		}
	}
    
    public Class getAnnotationToValidate(){
    	return annotationToValidate;
    }
	
	/**
     * Determines if Class c is supported by this Validator
     * @return true if one of the classes to validate is assignable from c
     */
    public boolean canValidate(Class c) {
    	if (classesToValidate!=null) {
    		for (Class classToValidate : classesToValidate) {
    			if (classToValidate.isAssignableFrom(c)) return true;
    		}
    	}
        return false;
    }

    /**
     * Get all of the validators that apply to the provided class and its
     * ancestors. The validators are returned most general first.
     */
    public static List<Validator> getValidators(Class classToValidate) {
        // Climbs up to and including Object. Reversing also flips the order within one class. For
        // A with [v1, v2] and subclass B with [v3], B collects [v3, v1, v2] and returns [v2, v1,
        // v3].
        List<Validator> list = new ArrayList<Validator>();
        do {
            List<Validator> l2 = validators.get(classToValidate);
            if(l2 != null){
                list.addAll(l2);
            }
            classToValidate = classToValidate.getSuperclass();
        } while (classToValidate != null);
        Collections.reverse(list);
        return list;
    }

    /**
     * Validates an object of one of the classesToValidate of this Validator.
     * 
     * @param containingObject optional
     * @param objectToValidate if object needs to be added to the context, that
     *  should be done on this object
     * @param contextFromParent optional
     */
    public abstract Object validate(ValidationContext validationContext, Annotation annotation, Location msg, Object containingObject, T objectToValidate, Object contextFromParent);
    
    /**
     * @return null unless there is a context
     */
    public Object getContext(){
    	return null;
    }
}
