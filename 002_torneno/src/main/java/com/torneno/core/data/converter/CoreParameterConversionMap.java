/*
 * Forwards each overridden parameter conversion method to the map returned by ParameterPreparer,
 * which is captured once when the instance is built. Per-type converters are looked up through the
 * resolver instead.
 */
package com.torneno.core.data.converter;

import com.torneno.kougar.mapper.exceptions.AmbiguousConversionException;
import com.torneno.kougar.mapper.exceptions.ParameterException;
import com.torneno.kougar.mapper.parameters.ParameterConversionMap;
import com.torneno.kougar.mapper.parameters.ParameterConverter;
import com.torneno.kougar.mapper.parameters.ParameterPreparer;
import com.torneno.kougar.mapper.parameters.TypeParameterConversion;

public class CoreParameterConversionMap extends ParameterConversionMap {
      private ParameterConversionMap pcm;
      
      /**
       * Every overridden method reads this delegate rather than any superclass state, so it must
       * be set before any of them is called.
       */
      public CoreParameterConversionMap() {      
        this.pcm = ParameterPreparer.getParameterConversionMap();
      }
      
      @Override
      public Object convert(Class c, Object obj) throws ParameterException {
        return pcm.convert(c, obj);
      }
      
      @Override
      public ParameterConverter safeConverter(Class c) {        
        return pcm.safeConverter(c);
      }
      
      @Override
      public ParameterConverter lookupConverter(Class lookupClass) throws AmbiguousConversionException {
        return pcm.lookupConverter(lookupClass);
      } 
      
      @Override
      public String getObjectType(Object obj) {
        return pcm.getObjectType(obj);
      }
      
      @Override
      public String getConvertedType(Class c) {
        return pcm.getConvertedType(c);
      }
      
      /**
       * This method bypasses the delegate and asks the resolver for the converter registered under
       * the numeric type id. Any failure surfaces as a checked Exception that callers must handle.
       */
      public TypeParameterConversion getParameterTypeConverter(Long typeId) throws Exception {
        return Resolver.getResolver().getParameterTypeConverter(typeId);
      }
}
