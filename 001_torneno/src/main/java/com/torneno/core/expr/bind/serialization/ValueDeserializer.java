/*
 * Contract for reading named bindings and single or grouped values back from a serialized form,
 * with statistics about the reads; it is closed through AutoCloseable.
 */
package com.torneno.core.expr.bind.serialization;

import com.torneno.core.expr.portable.Value;

import java.util.Map;
import java.util.function.BiConsumer;

public interface ValueDeserializer extends AutoCloseable {

  /**
   * Calls bindingConsumer.accept(key, value) for each binding.
   */
  void deserializeBindings(BiConsumer<String,Value> bindingConsumer);

  /**
   * Deserialize a single value.
   */
  Value deserializeValue() throws DeserializationException;

  /**
   * Internalizes multiple values at once,
   * wrapped in an array so that any duplicates can be dedup'd.
   */
  Value[] deserializeMultipleValues() throws DeserializationException;

  DeserializationStatistics getStatistics();

  enum DeserializationStatistic {
    BINDING_COUNT,
    VALUE_COUNT,
    CACHED_COUNT,
    DEDUPED_COUNT,
    DURATION
  }

  /**
   * Checked failure for malformed, truncated or closed input; its constructors are
   * package-private, so only this package creates it.
   */
  class DeserializationException extends Exception {
    DeserializationException(String message) {
      super(message);
    }

    DeserializationException(String message, Throwable cause) {
      super(message, cause);
    }
  }

  /**
   * Read-only view over a statistic-to-number map; get returns whatever the map holds, so a
   * statistic that was never recorded gives null.
   */
  class DeserializationStatistics {
    private final Map<DeserializationStatistic,Number> map;

    DeserializationStatistics(Map<DeserializationStatistic,Number> map) {
      this.map = map;
    }

    @Override
    public String toString() {
      return this.map.toString();
    }

    public Number get(DeserializationStatistic statistic) {
      return this.map.get(statistic);
    }
  }
}
