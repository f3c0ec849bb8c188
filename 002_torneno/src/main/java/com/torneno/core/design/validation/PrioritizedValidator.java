/*
 * Binds one supported validation annotation to the member that carries it (a field, a bean
 * getter/setter pair, or a plain declared method), together with an integer priority used for
 * ordering. discoverValidators scans a class and wraps each annotation whose type was registered
 * through supportAnnotation, collecting the entries in a PriorityQueue ordered by compareTo.
 * validate then reads the member's value and looks up Validator instances by the value's class. It
 * hands the value to each one that matches the annotation type, writing any non-null returned
 * value back through the setter, the field or the array slot. The set of supported annotation
 * types is static and shared, so it must be filled before discovery runs.
 */
package com.torneno.core.design.validation;

import com.torneno.core.design.validation.annotation.Validate;
import com.torneno.core.design.validation.annotation.ValidatePriority;
import com.torneno.core.design.validation.annotation.ValidateSkip;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Set;

import org.apache.log4j.Logger;

class PrioritizedValidator implements Comparable {
    /**
     * Messages are logged under the Validator class's logger rather than this class's own.
     */
    private static final Logger LOG =  Logger.getLogger(Validator.class);

    /**
     * Annotation types that discoverValidators wraps; any other annotation on a member is ignored.
     * Because the set is static, a registration applies to every class scanned afterwards.
     */
    private static Set<Class> annotationsSupported = new HashSet<Class>();

    protected final Annotation annotation;
    /**
     * Ordering key for compareTo; lower values come out of the queue first.
     */
    protected final int priority;
    protected final Class classOfContainingObject;
    /**
     * The field constructor sets only field, and the method constructor sets only getMethod and
     * setMethod; if neither field nor getMethod is set, getValue falls back to the containing
     * object itself.
     */
    protected final Field field;      
    protected final Method getMethod; 
    /**
     * Null for members found among plain declared methods; validate then has neither a setter nor
     * a field to write a transformed value through.
     */
    protected final Method setMethod; 

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        if (this.priority != 0) {
            sb.append("priority=").append(this.priority);
        }
        if (this.classOfContainingObject != null) {
            sb.append(" classOfContainingObject=").append(this.classOfContainingObject);            
        }
        if (this.annotation != null) {
            sb.append(" annotation=").append(this.annotation);
        }
        if (this.field != null) {
            sb.append(" field=").append(this.field);
        }
        if (this.getMethod != null) {
            sb.append(" getMethod=").append(this.getMethod);
        }
        if (this.setMethod != null) {
            sb.append(" setMethod=").append(this.setMethod);
        }
        sb.append("]");
        return sb.toString();
    }

    /**
     * Must be called before discoverValidators scans a class, or that annotation type is skipped
     * on it.
     */
    public static void supportAnnotation(Class annotationClass) {
        annotationsSupported.add(annotationClass);
    }
    
    /**
     * Field-based entry. Unlike the method constructor, it does not add the annotation type's own
     * ValidatePriority, so only the field's priority counts.
     */
    private PrioritizedValidator(int priority, Class classOfContainingObject, Annotation annotation, Field field) {
        this.priority = priority;
        this.classOfContainingObject = classOfContainingObject;
        this.field = field;
        this.annotation = annotation;
        this.getMethod = null; 
        this.setMethod = null; 
    }

    /**
     * Method-based entry pairing a getter with its setter, which may be null.
     */
    private PrioritizedValidator(int priority, Class classOfContainingObject, Annotation annotation, Method getMethod, Method setMethod) {
        // The ValidatePriority found on the annotation's type, if any, is added to the
        // member priority, e.g. member 2 plus 3 gives 5.
        ValidatePriority vpriority = annotation.annotationType().getAnnotation(ValidatePriority.class);
        if (vpriority != null) {
            this.priority = priority + vpriority.value();
        } else {
            this.priority = priority;
        }
        this.classOfContainingObject = classOfContainingObject; 
        this.getMethod = getMethod;
        this.setMethod = setMethod;
        this.annotation = annotation;
        this.field = null;
    }

    /**
     * Reads the field reflectively. After an IllegalAccessException it forces accessibility for
     * one read and restores the old flag in finally; if the field was already accessible, or the
     * retry fails, it returns null. validate treats that null like a null member value.
     */
    private Object getFieldObject(Object containingObject) {
        try {
            return field.get(containingObject);
        }
        catch (IllegalArgumentException e) {
            return null;
        }
        catch (IllegalAccessException e) {
            boolean old = field.isAccessible();
            if (!old) {
                try {
                    LOG.error("Field " + field + " must be made accessible");
                    field.setAccessible(true);
                    return field.get(containingObject);
                }
                catch (IllegalArgumentException e1) {
                    return null;
                }
                catch (IllegalAccessException e1) {
                    return null;
                }
                finally {
                    field.setAccessible(old);
                }
            }
        }                
        return null;
    }

    /**
     * This type is used to look up validators when the value is null: the field's type,
     * or the getter's return type. It is null when neither member is set.
     */
    private Class getDeclaringClass() {
        if (field != null) {
            return field.getType();
        }
        if (getMethod != null) {
            return getMethod.getReturnType();
        }
        return null;
    }

    /**
     * Calls the getter with no arguments. After an IllegalAccessException it retries once with
     * accessibility forced on, restoring the flag afterwards. Every failure, including an
     * exception thrown by the getter, is logged or swallowed and yields null.
     */
    private Object getMethodObject(Object containingObject) {
        try {
            return this.getMethod.invoke(containingObject, (Object[])null);
        }
        catch (IllegalArgumentException e) {
            LOG.error("Could not obtain validation data", e);
            return null;
        }
        catch (IllegalAccessException e) {
            boolean old = this.getMethod.isAccessible();
            if (!old) {
                try {
                    LOG.error("Method " + this.getMethod + " must be made accessible");
                    this.getMethod.setAccessible(true);
                    return this.getMethod.invoke(containingObject, (Object[])null);
                }
                catch (IllegalArgumentException e1) {
                    return null;
                }
                catch (IllegalAccessException e1) {
                    return null;
                }
                catch (InvocationTargetException e1) {
                    return null;
                }
                finally {
                    this.getMethod.setAccessible(old);
                }
            }
            return null;
        }
        catch (InvocationTargetException e) {
            LOG.error("Could not obtain validation data", e);
            return null;
        }
        
    }

    /**
     * A field takes precedence over a getter; with neither set, the containing object itself is
     * the value validated.
     */
    private Object getValue(Object containingObject) {
        if (this.field != null) {
            return getFieldObject(containingObject);
        }
        if (this.getMethod != null) {
            return getMethodObject(containingObject);
        }
        return containingObject;
    }   
    
    /**
     * For a null value the member's declared type replaces the runtime class as the lookup key.
     * Arrays are looked up by component type, e.g. a String[] value uses the validators registered
     * for String.
     */
    void validate(final ValidationContext vc, final Location msg, final Object containingObject, final Object contextFromParent) {
        Class annotationToValidate = this.annotation.annotationType();
        Object objectToValidate = getValue(containingObject);
        Class classToValidate = null;
        if (objectToValidate == null) {
            classToValidate  = getDeclaringClass(); 
        }
        else {
            classToValidate = objectToValidate.getClass();
        }
        Class classToValidateKey = classToValidate;
        if (classToValidateKey.isArray()) {
            classToValidateKey = classToValidateKey.getComponentType();
        }
        List<Validator> validators = Validator.getValidators(classToValidateKey);
        if (validators != null) {
            for (Validator v : validators) {
                Class possible = v.getAnnotationToValidate();
                Location passMessage = msg;
                // A validator whose getAnnotationToValidate is null accepts every annotation;
                // otherwise the annotation type must match exactly.
                if (possible == null || possible == annotationToValidate) {
                    // A Validate annotation can change the location. A non-empty value replaces it
                    // entirely and append is then ignored; otherwise a non-empty append is added
                    // through copyWith. passMessage starts again from msg for each validator, so
                    // changes do not pile up.
                    if (annotation instanceof Validate) {
                        Validate vannot = (Validate) annotation;
                        String rename = vannot.value();
                        if (rename != null && rename.length() > 0) {
                            passMessage = new Location(rename);
                        }
                        else {
                            String append = vannot.append(); 
                            if (append != null && append.length() > 0) {
                                passMessage = passMessage.copyWith(append);
                            }
                        }
                    }
                    // The whole class is offered first, so an array value is validated element by
                    // element only when the validator rejects the array type itself.
                    if (v.canValidate(classToValidate)) {
                        Object transformedValue = v.validate(vc, annotation, passMessage, v, objectToValidate, contextFromParent);
                        // A non-null return is a replacement value. The setter is used in
                        // preference to the field; write failures are only logged and leave the
                        // old value in place.
                        if (transformedValue != null) {
                            if (setMethod != null) {
                                try {
                                    setMethod.invoke(containingObject, transformedValue);
                                }
                                catch (IllegalArgumentException e) {
                                    LOG.error("Could not set value from transformation", e);
                                }
                                catch (IllegalAccessException e) {
                                    LOG.error("Could not set value from transformation", e);
                                }
                                catch (InvocationTargetException e) {
                                    LOG.error("Could not set value from transformation", e);
                                }
                            }
                            else if (field != null) {
                                // Accessibility is forced for the write and restored in finally,
                                // whether or not set succeeds.
                                boolean oldAccessible = field.isAccessible();
                                try {
                                    field.setAccessible(true);
                                    field.set(containingObject, transformedValue);
                                }
                                catch (IllegalArgumentException e) {
                                    LOG.error("Could not set value from transformation", e);
                                }
                                catch (IllegalAccessException e) {
                                    LOG.error("Could not set value from transformation", e);
                                }
                                finally {
                                    field.setAccessible(oldAccessible);
                                }
                            }
                        }
                    }
                    else if (classToValidate.isArray()) {
                        if (v.canValidate(classToValidate.getComponentType())) {
                            Object[] array = (Object[]) objectToValidate;
                            if (array != null) {
                                for (int i = 0; i < array.length; i++) {
                                    Object element = array[i];
                                    Object transformedValue = v.validate(vc, annotation, passMessage, v, element, contextFromParent);
                                    if (transformedValue != null) {
                                        array[i] = transformedValue;
                                    }
                                }
                            }
                        }                        
                    }
                }
            }
        }
    }

    /**
     * Builds the queue in three passes: the class's declared fields, then bean properties from
     * Introspector (which includes inherited ones), then declared methods not already seen as a
     * property's read or write method. Each supported annotation on a member becomes its own
     * entry, so a member with two supported annotations gives two entries sharing one priority.
     */
    static PriorityQueue<PrioritizedValidator> discoverValidators(Class classOfContainingObject) {
        PriorityQueue<PrioritizedValidator> pqueue = new PriorityQueue<PrioritizedValidator>();
        Field[] fields = classOfContainingObject.getDeclaredFields();
        if (fields != null) {
            for (Field field : fields) {
                ValidateSkip vs = field.getAnnotation(ValidateSkip.class);
                if (vs != null) {
                    //skip this field even though one of its annotations may have a validator
                    continue;
                }
                int priority = 0;
                ValidatePriority vp = field.getAnnotation(ValidatePriority.class);
                if (vp != null) {
                    priority = vp.value();
                }
                Annotation[] annotations = field.getAnnotations();
                if (annotations != null && annotations.length > 0) {
                    for (Annotation annotation : annotations) {
                        if (annotationsSupported.contains(annotation.annotationType())) {
                            pqueue.add(new PrioritizedValidator(priority, classOfContainingObject, annotation, field));
                        }
                    }
                }
            }
        }
        
        // Accessors already wrapped as bean properties are recorded here, so the final pass over
        // declared methods does not wrap them a second time.
        Set<Method> methodsAnalyzed = new HashSet<Method>();
        
        BeanInfo beaninfo;
        try {
            beaninfo = Introspector.getBeanInfo(classOfContainingObject);
        }
        catch (IntrospectionException e) {
            // If introspection fails, the property pass is skipped and every declared method is
            // handled by the last pass, without a setter.
            beaninfo = null;
        }
        
        if (beaninfo != null) {
            PropertyDescriptor[] properties = beaninfo.getPropertyDescriptors();
            for (PropertyDescriptor propertyDescriptor : properties) {
                int priority = 0;
                Method readmethod = propertyDescriptor.getReadMethod();
                if (readmethod != null) {
                    Method writeMethod = propertyDescriptor.getWriteMethod();
                    // The getter's ValidatePriority wins; the setter's is read only when the
                    // getter has none.
                    ValidatePriority vp = readmethod.getAnnotation(ValidatePriority.class);
                    if (vp != null) {
                        priority = vp.value();
                    }
                    else if (writeMethod != null) {
                        vp = writeMethod.getAnnotation(ValidatePriority.class);
                        if (vp != null) {
                            priority = vp.value();
                        }                        
                    }
                    Annotation[] annotations = readmethod.getAnnotations();
                    methodsAnalyzed.add(readmethod);
                    if (annotations != null && annotations.length > 0) {
                        for (Annotation annotation : annotations) {
                            if (annotationsSupported.contains(annotation.annotationType())) {
                                pqueue.add(new PrioritizedValidator(priority, classOfContainingObject, annotation, readmethod, writeMethod));
                            }
                        }
                    }

                    // Annotations on the setter also create entries that still read through the
                    // getter, so the same annotation on both accessors yields two entries.
                    if (writeMethod != null) {
                        annotations = writeMethod.getAnnotations();
                        methodsAnalyzed.add(writeMethod);
                        if (annotations != null && annotations.length > 0) {
                            for (Annotation annotation : annotations) {
                                if (annotationsSupported.contains(annotation.annotationType())) {
                                    pqueue.add(new PrioritizedValidator(priority, classOfContainingObject, annotation, readmethod, writeMethod));
                                }
                            }
                        }                        
                    }
                }
            }            
        }

        
        Method[] methods = classOfContainingObject.getDeclaredMethods();
        if (methods != null && methods.length > 0) {
            // Methods reached here get no setter, so validators can check their values but
            // transformed results are not written back.
            for (Method method : methods) {
                if (!methodsAnalyzed.contains(method)) {
                    methodsAnalyzed.add(method);
                    int priority = 0;
                    ValidatePriority vp = method.getAnnotation(ValidatePriority.class);
                    if (vp != null) {
                        priority = vp.value();
                    }
                    Annotation[] annotations = method.getAnnotations();
                    if (annotations != null && annotations.length > 0) {
                        for (Annotation annotation: annotations) {                        
                            if (annotationsSupported.contains(annotation.annotationType())) {
                                pqueue.add(new PrioritizedValidator(priority, classOfContainingObject, annotation, method, null));
                            }
                        }
                    }
                }
            }
        }
        return pqueue;
    }

    @Override
    public int compareTo(Object rightObject) {
        if (!(rightObject instanceof PrioritizedValidator)) {
            return -1;
        }
        PrioritizedValidator right = (PrioritizedValidator) rightObject;
        if (this.priority < right.priority) {
            return -1;
        }
        if (this.priority > right.priority) {
            return 1;
        }
        return 0;        
    }
}
