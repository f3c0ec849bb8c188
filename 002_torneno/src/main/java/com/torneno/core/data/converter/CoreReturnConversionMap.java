/*
 * Forwards each overridden return conversion method to the map returned by ReturnPreparer, which
 * is captured once at construction. Per-type return converters are looked up through the resolver.
 */
package com.torneno.core.data.converter;

import com.torneno.kougar.mapper.exceptions.ReturnException;
import com.torneno.kougar.mapper.returns.ReturnConversionMap;
import com.torneno.kougar.mapper.returns.ReturnConverter;
import com.torneno.kougar.mapper.returns.ReturnPreparer;
import com.torneno.kougar.mapper.returns.TypeReturnConversion;

public class CoreReturnConversionMap extends ReturnConversionMap {
  private ReturnConversionMap rcm;
  
  public CoreReturnConversionMap() {
    this.rcm = ReturnPreparer.getReturnConversionMap();
  }
    
    /**
     * The inner conversion step for a source class goes to the delegate's public convert entry
     * point, not to inherited logic.
     */
    protected Object convertInner(Class fromClass, Object value) throws ReturnException {
      return rcm.convert(fromClass,value);
    }
    /**
     * The lookup, safe, wide, array and narrow converter queries all hand back the delegate's
     * converters unchanged.
     */
    @Override
    public ReturnConverter lookupConverter(Class fromClass) {
      return rcm.lookupConverter(fromClass);
    }
    @Override
    public ReturnConverter safeConverter(Class fromClass) {
      return rcm.safeConverter(fromClass);
    }
    @Override
    public ReturnConverter wideConverter(Class fromClass) {
      return rcm.wideConverter(fromClass);
    }
    @Override
    public ReturnConverter arrayConverter(Class fromClass) {
      return rcm.arrayConverter(fromClass);
    }
    @Override
    public ReturnConverter narrowConverter(Class fromClass) {
      return rcm.narrowConverter(fromClass);
    }
    @Override
    public String getObjectType(Object ob) {
      return rcm.getObjectType(ob);
    }
    @Override
    public String getConvertedType(Class c) {
      return rcm.getConvertedType(c);
    }
    
    /**
     * This method bypasses the delegate and asks the resolver for the return converter registered
     * under the numeric type id; any failure surfaces as a checked Exception.
     */
    public TypeReturnConversion getReturnTypeConverter(Long typeId) throws Exception {
      return Resolver.getResolver().getReturnTypeConverter(typeId);
    }
    

  
  
}
