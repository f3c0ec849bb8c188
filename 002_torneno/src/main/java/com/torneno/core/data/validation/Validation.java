package com.torneno.core.data.validation;

import com.torneno.core.data.Record;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.portable.Value;
import com.torneno.plugins.AnnotationUtils;
import com.torneno.core.expr.exceptions.ExpressionRuntimeException;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;
import com.torneno.suiteapi.type.Datatype;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.type.XMLChar;
import com.torneno.type.annotation.Validate;
import com.torneno.type.annotation.Validator;
import com.torneno.type.config.plugin.PojoDatatypeMetadataProvider;
import com.torneno.type.config.plugin.SystemDatatypeProvider;
import com.google.common.collect.Maps;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.xml.bind.annotation.XmlType;
import javax.xml.namespace.QName;

import org.apache.log4j.Logger;

/**
 * Contains logic to check whether a {@link Value} should be validated against a given PDT. If so, runs that PDT's associated {@link Validator} on the
 * {@link Record} of the provided Value.
 */
public class Validation {
  private static final Logger LOG = Logger.getLogger(Validation.class);

  // Map of datatypeId to Validator instances.
  private final Map<Long, Validator> valueObjectValidation = new HashMap<>();
  // Map of datatypeId to backing Java class.
  private final Map<Long, Class> typeIdtoPojo = new HashMap<>();
  // Map of backing Java class to datatypeId.
  private final Map<Class, Long> pojoToTypeId = new HashMap<>();
  // Map of validator classes to the specific instances of those validators to be used.
  private final Map<Class<? extends Validator>, Validator> classToValidatorMap =  Maps.newHashMap();

  private final TypeService typeService;

  /**
   * Injected validators are keyed by their class so addValidator reuses them rather than building
   * new ones. typeService must be assigned before the loop below, because registration looks types
   * up through it.
   */
  public Validation(Optional<List<Validator>> optionalValidators,
      TypeService typeService) {
    if(optionalValidators.isPresent()) {
      for (Validator validator : optionalValidators.get()) {
        this.classToValidatorMap.put(validator.getClass(), validator);
      }
    }
    this.typeService = typeService;

    // Register validators for every system datatype set.
    for (SystemDatatypeProvider.DatatypeSet ds : SystemDatatypeProvider.DatatypeSet.values()) {
      register(new SystemDatatypeProvider(ds));
    }

  }

  public void register(PojoDatatypeMetadataProvider provider) {
    Set<Class<?>> classes = provider.getClasses();
    for (Class<?> clazz : classes) {
      XmlType xmlType = AnnotationUtils.findAnnotation(clazz, XmlType.class);
      if (xmlType == null)
        continue;

      String dtLocalPart = xmlType.name();
      String dtNamespace = xmlType.namespace();
      // Names that are not valid NCNames, such as JAXB's "##default" placeholder, cannot form a
      // datatype QName.
      if (!XMLChar.isValidNCName(dtLocalPart))
        continue;

      QName qname = new QName(dtNamespace, dtLocalPart);
      Datatype datatype = typeService.getTypeByQualifiedName(qname);
      if (datatype != null) {
        register(clazz, datatype, provider);
      }
    }
  }

  /**
   * Calls the corresponding {@link Validator} if one is registered for the value's type.
   *
   * @param value PDT value to validate
   * @param context expression runtime context
   *
   * @return the given {@link Value}, or, if the validator returned a {@link Record}, a new {@link Value} holding that record.
   * Calling with a null value returns the value.
   */
  public Value validate(Value value, AppianScriptContext context) {
    if (value == null) {
      return value;
    }

    Long typeId = value.getType().getTypeId();
    // typeIdtoPojo is the gate. addValidator fills it together with valueObjectValidation, so
    // unregistered types pass through untouched.
    if (!typeIdtoPojo.containsKey(typeId)) {
      return value;
    }


    try {
      Validator validator = this.valueObjectValidation.get(typeId);

      if(validator == null) {
        return value;
      }
      // This assumes a registered type's value holds a Record. A ClassCastException here is
      // wrapped below as TYPE_VALIDATION.
      Record result = validator.validate((Record)value.getValue(), context);
      if (result == null) {
        return value;
      }
      // A returned record replaces the input and is wrapped using the record's own type, not the
      // input's type.
      return result.getType().valueOf(result);
    } catch(AppianRuntimeException e) {
      throw e;
    } catch (Exception e) {
      throw new ExpressionRuntimeException(e, ErrorCode.TYPE_VALIDATION, e.getMessage());
    }

  }

  public void register(Class clazz, Datatype datatype, PojoDatatypeMetadataProvider provider) {

    Class<?> validatorClazz = provider != null ? provider.getValidator(clazz) : null;
    if (validatorClazz != null) {
      addValidator(clazz, validatorClazz, datatype);
    } else {
      register(clazz, datatype);
    }

  }

  public void register(Class clazz, Datatype datatype) {

    Validate validate = (Validate) clazz.getAnnotation(Validate.class);
    if (validate != null) {
      Class validatorClazz = validate.value();
      if (validatorClazz != null)
        addValidator(clazz, validatorClazz, datatype);
    }
  }

  /**
   * getMethod fails unless the validator has a public validate(Record, AppianScriptContext), and
   * that check runs before anything is stored. Failures are only logged, leaving the type
   * unvalidated. Registering a datatype id again replaces its earlier validator.
   */
  private void addValidator(Class<?> clazz, Class<?> validator, Datatype datatype) {
    try {
      Method validateMethod = validator.getMethod("validate", Record.class, AppianScriptContext.class);
      Object validatorInstance = classToValidatorMap.get(validator);
      if(validatorInstance == null) {
        validatorInstance = validator.newInstance();
      }
      Validator validatorCast = (Validator) validatorInstance;
      valueObjectValidation.put(datatype.getId(), validatorCast);
      registerValueValidation(clazz, validateMethod, datatype);
    } catch (InstantiationException | IllegalAccessException | NoSuchMethodException | SecurityException e) {
      LOG.error("Could not register validate for class " + clazz.getCanonicalName() + ": " + e);
    }
  }


  /**
   * register type to java class mapped validator
   * @param clazz Java class which represents a datatype
   * @param method the validator method associated with the Java class
   * @param datatype datatype which has a java class associated with it - used to register the validator for the java class
   */
  private void registerValueValidation(Class clazz, Method method, Datatype datatype) {
    if (LOG.isDebugEnabled()) {
      LOG.debug("Type Validation: Register method [" + method + "] <->" + datatype.getQualifiedName());
    }

    Long id = datatype.getId();
    pojoToTypeId.put(clazz, id);
    typeIdtoPojo.put(id, clazz);
  }

  public void unregister(Set<Datatype> datatypes) {
    if (datatypes == null) {
      return;
    }
    for (Datatype datatype : datatypes) {
      unregister(datatype);
    }
  }

  /**
   * Removes the type from all three per-type maps but keeps classToValidatorMap, so
   * re-registration reuses the same instance. For a type that was never registered, clazz is null
   * and every remove does nothing.
   */
  private void unregister(Datatype datatype) {
    if (datatype == null) {
      return;
    }

    Long typeId = datatype.getId();
    Class clazz = typeIdtoPojo.get(typeId);

    typeIdtoPojo.remove(typeId);
    pojoToTypeId.remove(clazz);
    valueObjectValidation.remove(typeId);
  }

}
