/*
 * Base for per-type value converters. Subclasses implement convertParameter and convertReturn, and
 * call getParameter or getReturn to convert a value nested inside theirs. Those helpers find the
 * converter for the nested value's type id by asking the conversion map first and falling back to
 * TypeConverterResolver, which always supplies one. The type service field forwards every call to
 * the service registered under the type-service name, looked up anew each time, so converters can
 * read type metadata without holding a service themselves.
 */
package com.torneno.suiteapi.common;

import com.torneno.kougar.mapper.parameters.ParameterConversionMap;
import com.torneno.kougar.mapper.parameters.TypeParameterConversion;
import com.torneno.kougar.mapper.returns.ReturnConversionMap;
import com.torneno.kougar.mapper.returns.TypeReturnConversion;
import com.torneno.suiteapi.type.Datatype;
import com.torneno.suiteapi.type.DatatypeProperties;
import com.torneno.suiteapi.type.TypeService;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

import javax.xml.namespace.QName;

/**
 * Converts the values of a datatype in both directions: from their Java form to the engine's
 * (parameters) and back (returns). Nested values are converted by the converter of their own type,
 * which the conversion map supplies or else TypeConverterResolver.
 */
public abstract class TypeConverter implements TypeParameterConversion, TypeReturnConversion {

  /**
   * The type service, looked up under the administrator context at each call.
   */
  protected final TypeService aTypeService = new LocatedTypeService();

  @Override
  public abstract Object convertParameter(ParameterConversionMap m, Long typeId, Object value) throws InvalidTypeException;

  @Override
  public abstract Object convertReturn(ReturnConversionMap m, Long typeId, Object value) throws InvalidTypeException;

  /**
   * Picks the converter for typeId and hands it the same map, so deeper nesting repeats this
   * lookup level by level.
   */
  protected Object getParameter(ParameterConversionMap m, Long typeId, Object value) throws InvalidTypeException {
    return getTypeParameterConversion(m, typeId).convertParameter(m, typeId, value);
  }

  protected Object getReturn(ReturnConversionMap m, Long typeId, Object value) throws InvalidTypeException {
    return getTypeReturnConversion(m, typeId).convertReturn(m, typeId, value);
  }

  protected TypeParameterConversion getTypeParameterConversion(ParameterConversionMap m, Long typeId)
      throws InvalidTypeException {
    TypeParameterConversion conversion;
    // Any failure from the map other than InvalidTypeException is wrapped in one, so callers
    // handle a single checked type; an InvalidTypeException passes through unchanged rather than
    // being wrapped twice.
    try {
      conversion = m.getParameterTypeConverter(typeId);
    } catch (InvalidTypeException e) {
      throw e;
    } catch (Exception e) {
      throw new InvalidTypeException(e);
    }
    // A null from the map means it has no converter for the type; the resolver's answer is never
    // null, since it falls back to conversion by class.
    return conversion != null ? conversion : TypeConverterResolver.getTypeConverter(typeId);
  }

  protected TypeReturnConversion getTypeReturnConversion(ReturnConversionMap m, Long typeId) throws InvalidTypeException {
    TypeReturnConversion conversion;
    try {
      conversion = m.getReturnTypeConverter(typeId);
    } catch (InvalidTypeException e) {
      throw e;
    } catch (Exception e) {
      throw new InvalidTypeException(e);
    }
    return conversion != null ? conversion : TypeConverterResolver.getTypeConverter(typeId);
  }

  /**
   * The value as the suite API hands it out: a TypedValue of the given type.
   */
  protected TypedValue frontEndTypedValue(Long typeId, Object value) {
    return new TypedValue(typeId, value);
  }

  protected TypedValue frontEndTypedValue(TypedValue typedValue) {
    // Null stays null; otherwise a new TypedValue carries the same instance type and value.
    return typedValue == null ? null : frontEndTypedValue(typedValue.getInstanceType(), typedValue.getValue());
  }

  private static final class LocatedTypeService implements TypeService {
    private static TypeService typeService() {
      // Looked up on every call rather than cached, so a type service registered or replaced later
      // is picked up; with none registered, each call fails with IllegalStateException.
      return ServiceLocator.getTypeService(ServiceLocator.getAdministratorServiceContext());
    }

    @Override
    public Datatype getType(Long id) throws InvalidTypeException {
      return typeService().getType(id);
    }

    @Override
    public Datatype[] getTypes(Long[] ids) throws InvalidTypeException {
      return typeService().getTypes(ids);
    }

    @Override
    public Datatype getTypeByQualifiedName(QName qualifiedName) {
      return typeService().getTypeByQualifiedName(qualifiedName);
    }

    @Override
    public Datatype[] getTypeByQualifiedNames(QName[] qualifiedNames) {
      return typeService().getTypeByQualifiedNames(qualifiedNames);
    }

    @Override
    public Datatype getLastVersionOfDeactivatedTypeByQualifiedName(QName qualifiedName) {
      return typeService().getLastVersionOfDeactivatedTypeByQualifiedName(qualifiedName);
    }

    @Override
    public DatatypeProperties getDatatypeProperties(Long id) throws InvalidTypeException {
      return typeService().getDatatypeProperties(id);
    }
  }
}
