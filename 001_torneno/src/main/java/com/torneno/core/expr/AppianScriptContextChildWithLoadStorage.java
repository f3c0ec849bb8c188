/*
 * A child context that names itself as the target for load assignments while sharing everything
 * else through the base class. Its parent must already be set on the builder, since the base
 * constructor reads that parent's top.
 */
package com.torneno.core.expr;

import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.tree.LiteralObjectReference;

import java.util.function.Supplier;

/**
 * Note that most methods forward directly up to top parent.
 */
public class AppianScriptContextChildWithLoadStorage extends AppianScriptContextChildBase{
    AppianScriptContextChildWithLoadStorage(AppianScriptContextBuilder builder) {
      super(builder.getParent(), 
        builder.getBindings(), 
        builder.getDomain(), 
        builder.getServiceContext(), 
        builder.getCastFactory(), 
        builder.areBindingsScoped(),
        builder.isForceStatelessMode());
    }

    @Override 
    public AppianScriptContext getLoadAssignmentTarget(){
        return this;
    }
 
    /**
     * Unlike the base-class overrides, these go to getAppianScriptParent(), the direct parent, so
     * each level asks the one above it instead of jumping straight to the top.
     */
    @Override 
    public boolean hasLiteralObjectReferenceCacheOverride(){
        return getAppianScriptParent().hasLiteralObjectReferenceCacheOverride();
    }
 
    @Override 
    public Value getCachedLiteralObjectReference(LiteralObjectReference lor, String storedForm, Supplier<Value> ifAbsent){
        return getAppianScriptParent().getCachedLiteralObjectReference(lor, storedForm, ifAbsent);
    }
}
