/*
 * Declares a single operation that stores a bindings object under a uuid key.
 */
package com.torneno.expr.server.environment;

import com.torneno.core.expr.bind.AppianBindings;

public interface StatefulUiCacheAccessor {
    void addCacheEntry(String uuid, AppianBindings appianBindings);
}
