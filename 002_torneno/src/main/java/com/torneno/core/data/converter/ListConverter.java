package com.torneno.core.data.converter;

import com.torneno.core.data.Dictionary;
import com.torneno.core.data.Record;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.Id;
import com.torneno.kougar.mapper.parameters.ParameterConversionMap;
import com.torneno.kougar.mapper.parameters.TypeParameterConversion;
import com.torneno.kougar.mapper.returns.ReturnConversionMap;
import com.torneno.suiteapi.common.TypeConverter;
import com.torneno.suiteapi.type.DatatypeProperties;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;
import com.torneno.type.AppianTypeLong;
import com.torneno.type.TypeClassResolver;

import java.lang.reflect.Array;
import java.util.HashMap;
import java.util.Map;

/**
 * Converts list values element by element, using the converter for the list's item type (typeof).
 */
public class ListConverter extends TypeConverter {
  //Map of the class to convert to in the backend, based on the foundation id.
  private final static Map<Long, Class<?>> CLASS_MAPPINGS = new HashMap<Long, Class<?>>();

  static {
    init();
  }

  private static void init() {
    // Backend classes for non-list types, keyed by foundation id, used when the fixed id table in
    // getArrayClass has no entry.
    CLASS_MAPPINGS.put(AppianTypeLong.RECORD, Record.class);
    CLASS_MAPPINGS.put(AppianTypeLong.UNION, Variant.class);
    CLASS_MAPPINGS.put(AppianTypeLong.VARIANT, Variant.class);
    CLASS_MAPPINGS.put(AppianTypeLong.DICTIONARY, Dictionary.class);
    CLASS_MAPPINGS.put(AppianTypeLong.ID_REFERENCE, Id.class);
  }

  @Override
  public Object convertParameter(ParameterConversionMap handler, Long type, Object obj) throws InvalidTypeException {
    // The list check runs before the null test, so a non-list type throws even for a null value.
    DatatypeProperties dt = aTypeService.getDatatypeProperties(type);
    verifyListType(dt);
    if(obj == null){
      return null;
    }
    final Long typeOf = dt.getTypeof();
    if(type.equals(typeOf)){ //can't convert "typeof" a list type
      return null;
    }
    TypeParameterConversion valueConverter = getTypeParameterConversion(handler, typeOf);
    final int length = Array.getLength(obj);
    final Class<?> backendListClass = getBackendListClass(handler, dt);
    // The element type is the backend list class's component type, so Variant[] gives a Variant
    // array of the input's length.
    final Object retObj = Array.newInstance(backendListClass.getComponentType(), length);
    int i;
    //Use simpler code if both are object arrays
    if(retObj instanceof Object[] && obj instanceof Object[]){
      Object dest[] = (Object[]) retObj;
      Object source[] = (Object[]) obj;
      for(i = 0; i < length; i++){
        try {
          dest[i] = valueConverter.convertParameter(handler, typeOf, source[i]);
        } catch(InvalidTypeException e) {
          throw e;
        } catch(Exception e){
          throw new InvalidTypeException(e);
        }
      }
      return dest;
    }
    // Reflective path for when either side is a primitive array, such as long[].
    for(i = 0; i < length; i++){
      try {
        Array.set(retObj, i, valueConverter.convertParameter(handler, typeOf, Array.get(obj, i)));
      } catch(InvalidTypeException e) {
        throw e;
      } catch(Exception e){
        throw new InvalidTypeException(e);
      }
    }
    return retObj;
  }

  /**
   * Returns the {@link Class} of a list type on the backend-side based on the {@link DatatypeProperties}.
   * If no class is known for the type, it is looked up through the converter of the frontend type class.
   *
   * @param dt {@link DatatypeProperties} of the list instance type
   * @return backend {@link Class}
   */
  protected Class<?> getBackendListClass(ParameterConversionMap handler, DatatypeProperties dt) throws InvalidTypeException{
    Class<?> instanceTypeBackendClass = getArrayClass(dt);
    if(instanceTypeBackendClass == null){
//use the instance type class to determine the parameter class
      Class<?> backendTypeClass = TypeClassResolver.getTypeClass(dt.getId(), aTypeService);
      instanceTypeBackendClass = handler.lookupConverter(backendTypeClass).getDestinationClass();
    };
    return instanceTypeBackendClass;
  }

  /**
   * Returns the Class used to represent the array, or null if none is known.
   */
  private Class<?> getArrayClass(DatatypeProperties dt) throws InvalidTypeException{

    // Ids below 500 are checked against a fixed table first. A null result leaves the class to the
    // handler lookup.
    Long typeOf = dt.getId();
    if(typeOf != null && typeOf < 500){
      switch(typeOf.intValue()){
        case 1:
        case 2:
        case 3:
        case 101:
        case 102:
        case 103:
          // These ids have no fixed class and fall back to the handler lookup.
          return null;
        case 27:
        case 28:
        case 35:
        case 78:
        case 96:
        case 97:
          return Variant.class;
        case 88:
          return Id.class;
        case 89:
          return Id[].class;

        case 93:
        case 127:
        case 128:
        case 135:
        case 196:
        case 197:
          return Variant[].class;
        case 95:
          return Record.class;
        case 195:
          return Record[].class;
      }
    }



    // A list not in the table resolves its item type recursively and wraps it as an array, so an
    // item class Record gives Record[]. If the item has no fixed class, the list has none either.
    if(isList(dt)){
      DatatypeProperties dtTypeOf = aTypeService.getDatatypeProperties(dt.getTypeof());
      Class c = getArrayClass(dtTypeOf);
      if(c == null){
        return c;
      }
      return Array.newInstance(c, 0).getClass();
    }else{
      // Non-list types map by foundation id, and unmapped foundations give null.
      return CLASS_MAPPINGS.get(dt.getFoundation());
    }

  }

  @Override
  public Object convertReturn(ReturnConversionMap handler, Long type, Object returnObject) throws InvalidTypeException {
    DatatypeProperties dt = aTypeService.getDatatypeProperties(type);
    verifyListType(dt);
    if(returnObject == null){
      return null;
    }

    final Long typeOf = dt.getTypeof();
    if(type.equals(typeOf)){ //can't convert "typeof" a list type
       return null;
    }
    final int length = Array.getLength(returnObject);
    final Class<?> frontendItemClass = TypeClassResolver.getTypeClass(typeOf, aTypeService);
    // The return path builds an array of the frontend item class, sized to the input.
    final Object retObj = Array.newInstance(frontendItemClass, length);
    int i;
    //Use simpler code if both are object arrays
    if(retObj instanceof Object[] && returnObject instanceof Object[]){
      Object dest[] = (Object[]) retObj;
      Object source[] = (Object[]) returnObject;
      for(i = 0; i < length; i++){
        dest[i] = getReturn(handler, typeOf, source[i]);
      }
      return dest;
    }
    // Reflective path for when either side is a primitive array.
    for(i = 0; i < length; i++){
      Array.set(retObj, i, getReturn(handler, typeOf, Array.get(returnObject, i)));
    }
    return retObj;
  }

  private void verifyListType(DatatypeProperties dt) throws InvalidTypeException {
    // A type counts as a list if it is flagged as a list type or if its id is the ARRAY type.
    if(!isList(dt)) {
      throw new InvalidTypeException("Invalid list instance type "+ dt.getId() +", foundation type is " + dt.getFoundation() + ".");
    }
  }

  private boolean isList(DatatypeProperties dt){
    return dt.isListType() || AppianTypeLong.ARRAY.equals(dt.getId());
  }
}
