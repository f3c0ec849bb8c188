package com.torneno.core.design.validation;

import com.torneno.core.design.Transformer;
import com.torneno.core.design.validation.annotation.Validate;
import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.common.exceptions.InvalidFolderException;
import com.torneno.suiteapi.common.exceptions.InvalidPriorityException;
import com.torneno.suiteapi.common.exceptions.InvalidProcessModelException;
import com.torneno.suiteapi.common.exceptions.InvalidStateException;
import com.torneno.suiteapi.common.exceptions.InvalidUserException;
import com.torneno.suiteapi.common.exceptions.InvalidUuidException;
import com.torneno.suiteapi.common.exceptions.LockException;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.process.AbstractProcessModel;
import com.google.common.collect.Lists;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Entry points that walk an object graph through the registered validators, collecting messages in
 * a ValidationContext.
 */
public class ValidateProcessModel {
    
	private static final Logger LOG = Logger.getLogger(ValidateProcessModel.class);
	
    static {
        // Just calling constructors for classes that extend Validator will
        // ensure all of the Validator subclasses are initialized
        new AbstractEscalationValidator();
        new AbstractProcessModelValidator();
        new AbstractProcessNodeValidator();
        new AbstractScheduleValidator();
        new ActivityClassParameterValidator();
        new ActivityClassValidator();
        new AssigneeValidator();
        new AssignmentValidator();
        new AttachmentValidator();
        new ConnectionValidator();
        new DailyValidator();
        new DeadlineValidator();
        new DynamicFormValidator();
        new EndValidator();
        new EventTriggerValidator();
        new EventValidator();
        new FormConfigMapValidator();
        new FormConfigValidator();
        new FormElementBindingValidator();
        new FormElementValidator();
        new InstancesValidator();
        new InternalFormValidator();
        new IntervalValidator();
        new JSPFormValidator();
        new UiExpressionFormValidator();
        new LaneValidator();
        new MappingValidator();
        new MessageEventProducerValidator();
        new MonthlyValidator();
        new MultipleInstanceValidator();
        new NoteMetadataValidator();
        new PriorityValidator();
        new ProcessModelFolderValidator();
        new ProcessModelNotificationSettingsValidator();
        new ProcessModelValidator();
        new ProcessNodeValidator();
        new ProcessVariableValidator();
        new RecurrenceValidator();
        new RecurringIntervalValidator();
        new RoleMapValidator();
        new RuleValidator();
        new SecurityValidator();
        new SpawningValidator();
        new TimerEventTriggerValidator();
        new TypedValueValidator();
        new WeeklyValidator();
        new YearlyValidator();
        new ProcessDiagramValidator();
        new RuntimeProcessNodeValidator();
        new ExpressionValidator();
        new NullValidator();
        new StringValidator();
    }

    /**
     * Shared list for the no-transformer case, so nothing is allocated. Collections.emptyList is
     * immutable and must never be added to.
     */
    private static final List<Transformer> emptyTransformers = Collections.<Transformer>emptyList();

    /**
     * Validates recursively the provided object, validating ids afterwards.
     * @param objectToValidate Any object is supported, but the ACP model objects are recommended
     * @return the validation messages
     */
    public static String[] validate(ServiceContext sc, Object objectToValidate) 
        throws InvalidProcessModelException, PrivilegeException, LockException, 
        InvalidStateException, InvalidUserException, InvalidUuidException, InvalidFolderException, InvalidPriorityException {
        return validate(sc, objectToValidate, null);
    }
    
    /**
     * Validates recursively the provided object, applying the given transformer
     * and validating ids afterwards.
     * @param objectToValidate Any object is supported, but the ACP model objects are recommended
     * @param transformer optional
     * @return the validation messages
     */
    public static String[] validate(ServiceContext sc, Object objectToValidate, Transformer transformer) 
        throws InvalidProcessModelException, PrivilegeException, LockException, 
        InvalidStateException, InvalidUserException, InvalidUuidException, InvalidFolderException, InvalidPriorityException {
        // The defaults check ids after the walk and do not use quick mode.
        return validate(sc, objectToValidate, transformer, true, false);
    }

    public static String[] validate(ServiceContext sc, Object objectToValidate, Transformer transformer, boolean validateIds, boolean quickMode) 
            throws InvalidProcessModelException, PrivilegeException, LockException, 
            InvalidStateException, InvalidUserException, InvalidUuidException, InvalidFolderException, InvalidPriorityException {
        ValidationContext vc = transform(sc, objectToValidate, transformer, quickMode);
        // Id checks in finish run only when asked for. Otherwise the messages come only from the
        // walk.
        if (validateIds) {
            vc.finish();
        }
        return vc.getMessages();
    }
    
    /**
     * Transforms recursively the provided object. Errors are only logged at debug level.
     * @param objectToValidate Any object is supported, but the ACP model objects are recommended
     * @param transformer optional
     * @return the context holding the validation messages
     */
    public static ValidationContext transform(ServiceContext sc, Object objectToValidate, 
            Transformer transformer, boolean quickMode)  {
        List<Transformer> transformers =
            // Only allocating a new list if 1 is provided
            transformer == null 
                ? emptyTransformers 
                : Lists.newArrayList(transformer);
        return transform(sc, objectToValidate, transformers, quickMode);
    }
    
    public static ValidationContext transform(ServiceContext sc, Object objectToValidate, 
            Iterable<Transformer> transformers, boolean quickMode) {
        // Only a process model root is handed to the context. Any other object gets null there.
        AbstractProcessModel abstractProcessModel =
            objectToValidate instanceof AbstractProcessModel
                ? (AbstractProcessModel) objectToValidate 
                : null;
        ValidationContext vc = new ValidationContext(sc, abstractProcessModel);
        // Any exception from adding transformers or from the walk is swallowed and logged only at
        // debug level. The caller gets the context with whatever messages were collected before
        // the failure.
        try {
            for (Transformer transformer : transformers) {
                vc.addTransformer(transformer);
            }
            // Quick mode is set after the transformers are added and before the walk starts.
            vc.setQuickMode(quickMode);
            validateInContext(vc, objectToValidate);
        }
        catch (Exception e) {
            if( LOG.isDebugEnabled() ) {
                LOG.debug("Error transforming " + (objectToValidate!=null ? objectToValidate.getClass().getName() : null), e);
            }
        }
        return vc;
    }
    
    /**
     * Allows validation to be performed on an object in a context. All messages 
     * should be retrieved from vc.getMessages().
     */
    public static void validateInContext(ValidationContext vc, Object objectToValidate) 
            {
        validateInContext(vc, Location.empty(), objectToValidate, null);
    }
    
    /**
     * Allows validation to be performed on an object in a context.
     * All messages should be retrieved from vc.getMessages().
     */
    public static void validateInContext(ValidationContext vc, Location msg, Object objectToValidate, Object contextFromParent) 
            {
        if (objectToValidate == null) {
            return;
        }
        Set<Validator> validated = new HashSet<Validator>();
        Class classToExamine = objectToValidate.getClass();
        // Keeps the runtime class, because the loop below overwrites classToExamine.
        Class mainClassToExamine = classToExamine;
        // The runtime class is checked once, before any validator runs.
        vc.validateClass(classToExamine);
        // collected most specific first, then reversed so superclasses are validated first
        List<Class> list = new ArrayList<Class>();
        // Collects the class chain without Object. For C extends B extends A the list is C, B, A,
        // and A, B, C after the reverse.
        do {
        	list.add(classToExamine);
        	classToExamine = classToExamine.getSuperclass();
        } while (classToExamine!=null && classToExamine != Object.class);
        Collections.reverse(list);
        Annotation annotation = null;	// Validate.class annotation doesn't contain any information
        Object containingObject = null;	// Client presumably knows which field they are validating
    	for (Class clazz : list) {
        	// getValidators also returns the ancestors' validators, so one validator is seen again
        	// for each subclass. The validated set makes it run once per object.
        	List<Validator> validators = Validator.getValidators(clazz);
            if (validators != null) {
                for (Validator validator : validators) {
                    if (validator != null) {
                    	// Only validators bound to Validate, or to no annotation, run in this
                    	// pass.
                    	if (validator.getAnnotationToValidate()!=null && validator.getAnnotationToValidate()!=Validate.class) {
                    		continue;
                    	}
	                	if (!validated.contains(validator)){
	                		validator.validate(vc, annotation, msg, containingObject, objectToValidate, contextFromParent);
	                	}
	                	validated.add(validator);
                    }
                }
            }
        }
        
        // Prioritized validators for the runtime class run after every class-based validator.
        PriorityQueue<PrioritizedValidator> pq = PrioritizedValidator.discoverValidators(mainClassToExamine);
        if (pq.size()>0) {
        	PriorityQueue<PrioritizedValidator> ordered = new PriorityQueue<PrioritizedValidator>(pq);
        	while(!ordered.isEmpty()) {
        		PrioritizedValidator validator = ordered.poll();
        		validator.validate(vc, msg, objectToValidate, contextFromParent);
        	}
        }
    }
}
