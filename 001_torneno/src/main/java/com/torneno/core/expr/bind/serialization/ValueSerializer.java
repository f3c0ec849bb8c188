package com.torneno.core.expr.bind.serialization;

import com.torneno.core.expr.portable.Value;

import java.util.Map;

/**
 * Serializes bindings and values to a stream and reports statistics about the serialization.
 */
public interface ValueSerializer extends AutoCloseable {

  /**
   * Write the serialized binding to the stream.
   *
   * @param k name of the binding
   * @param v value to write to the stream
   * @throws SerializationException
   */
  void serializeBinding(final String k, final Value v) throws SerializationException ;

  /**
   * Write the serialized value to the stream.
   *
   * @param value value to write to the stream
   */
  void writeValue(final Value value) throws SerializationException ;

  /**
   * Writes multiple values to the stream.
   * @param values values to serialize to the stream
   * @throws SerializationException
   */
  void writeMultipleValues(final Value[] values) throws SerializationException ;

  /**
   * Closes the serializer.
   * @throws SerializationException
   */
  public void close() throws SerializationException;

  /**
   * Statistics of serialization process
   *
   * @return statistics regarding serializing of data
   */
  SerializationStatistics getStatistics();

  /**
   * Exceptions thrown by the {@link ValueSerializer}.
   */
  class SerializationException extends Exception {
    /**
     * Only code in this package can create these exceptions, so callers elsewhere can catch them
     * but cannot throw new ones.
     */
    SerializationException(final String message) {
      super(message);
    }

    SerializationException(final String message, final Throwable cause) {
      super(message, cause);
    }
  }

  /**
   * Keys for the map that SerializationStatistics holds.
   */
  enum SerializationStatistic {
    BINDING_COUNT, VALUE_COUNT, CACHED_COUNT, DEDUPED_COUNT, DURATION, BYTES_WRITTEN, BYTES_SAVED, EQUIV_BYTES,
    DEDUP_RATIO
  }

  /**
   * Keeps the given map as passed, without copying it.
   */
  class SerializationStatistics {
    private final Map<SerializationStatistic, Number> map;
    SerializationStatistics(final Map<SerializationStatistic, Number> map) {
      this.map = map;
    }
    @Override
    public String toString() {
      return map.toString();
    }

    /**
     * Returns null for a statistic the serializer did not record.
     */
    public Number get(final SerializationStatistic statistic) {
      return map.get(statistic);
    }
  }
}
