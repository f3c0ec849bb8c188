/*
 * Chooses a Bindings implementation from the instance type of a named typed context value.
 */
package com.torneno.core.expr.bind;

import com.torneno.services.ServiceContext;
import com.torneno.suiteapi.type.NamedTypedValue;
import com.torneno.type.AppianTypeLong;

import javax.script.Bindings;

/**
 * This class provides a factory for creating bindings based on the input parameters.
 */
public class BindingsFactory {

  public static Bindings getBindings(ServiceContext sc, NamedTypedValue context) {
    // A null context gives empty bindings. Process model and process contexts are built from the
    // context's value, cast to Long; all other types are wrapped as data bindings.
    if (context == null) { return new AppianBindings(); } 
    Long ctxType = context.getInstanceType();
    if (AppianTypeLong.PROCESS_MODEL.equals(ctxType)) {
      return new ProcessModelBindings(sc, (Long) context.getValue());
    } else if (AppianTypeLong.PROCESS.equals(ctxType)) {
      return new ProcessBindings(sc, (Long) context.getValue());
    } else {
      return new DataBindings(context);
    } 
    
  }
  
}
