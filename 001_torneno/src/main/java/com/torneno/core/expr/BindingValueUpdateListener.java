package com.torneno.core.expr;

import com.torneno.core.expr.monitoring.CallSiteInfo;
import com.torneno.core.expr.portable.Value;

import java.util.Optional;

/**
 * Told when a binding of a top context changes: the binding, its previous and new values, the
 * indices that were updated (empty when the whole value was replaced) and the call site, if
 * known.
 */
@FunctionalInterface
interface BindingValueUpdateListener {

  void onValueUpdate(Id bindingId, Value oldValue, Value newValue, Optional<Value[]> indices, CallSiteInfo callSiteInfo);
}
