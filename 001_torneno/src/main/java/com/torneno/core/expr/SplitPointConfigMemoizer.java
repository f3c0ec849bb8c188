/*
 * Hook for caching a split-point config; the default simply runs the supplier on every call.
 */
package com.torneno.core.expr;

import java.util.function.Supplier;

public interface SplitPointConfigMemoizer {

  default SplitPointConfig memoizeSplitPointConfig(Supplier<SplitPointConfig> splitPointConfigSupplier) {
    return splitPointConfigSupplier.get();
  }
}
