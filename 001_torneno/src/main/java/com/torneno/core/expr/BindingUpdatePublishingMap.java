/*
 * A concurrent map of ids to values that reports each write made through put or
 * setAttributeAndNotify to one optional listener, along with the previous value. Plain put sends
 * empty indices and no call-site info, while setAttributeAndNotify forwards the caller's; writes
 * made before a listener is set go unreported.
 */
package com.torneno.core.expr;

import com.torneno.core.expr.monitoring.CallSiteInfo;
import com.torneno.core.expr.portable.Value;

import java.util.Optional;

final class BindingUpdatePublishingMap extends ConcurrentHashMapSupportingNull<Id,Value>{
    private BindingValueUpdateListener listener;
    
    @Override
    public Value put(Id key, Value value){
        final Value old = super.put(key, value);
        if(listener != null){
            listener.onValueUpdate(key, old, value, Optional.empty(), null);
        }
        return old;
    }
    
    protected void setAttributeAndNotify(Id key, 
                                         Value value, 
                                         Optional<Value[]> indices,
                                         CallSiteInfo callSiteInfo){
        final Value old = super.put(key, value);
        if(listener != null){
            listener.onValueUpdate(key, old, value, indices, callSiteInfo);
        }
    }

     /**
      * Returns this so it can be chained after construction; passing null turns notification off.
      */
     public BindingUpdatePublishingMap setMapUpdateListener(
             final BindingValueUpdateListener listener) {
         this.listener = listener;
         return this;
     }
 }
