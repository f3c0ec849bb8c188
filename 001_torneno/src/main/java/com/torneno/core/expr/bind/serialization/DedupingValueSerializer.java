package com.torneno.core.expr.bind.serialization;

import com.torneno.common.monitoring.Stopwatch;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.fn.serialization.Externalize;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.storage.Storage;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * This impl is NOT thread safe; it's expected to be used by a single thread.
 */
public final class DedupingValueSerializer implements ValueSerializer {

  /**
   * Wraps values so that they are hashed and compared structurally.
   */
  private static class HashKey {
    private final Value value;

    HashKey(Value value) {
      this.value = value;
    }

    @Override
    public int hashCode() {
      // Structurally equal values share one cache slot, so later equal values are written as
      // pointers.
      return value.structuralHashCode();
    }

    @Override
    public boolean equals(Object o) {
      if (!(o instanceof HashKey)) {
        return false;
      }

      HashKey other = (HashKey) o;
      return this.value.equalsStructurally(other.value);
    }
  }

  /**
   * Written first and checked by DedupingValueDeserializer, which accepts only 1.
   */
  private static final byte VERSION = 1;

  private final OutputStream outputStream;
  private final Stopwatch stopwatch = new Stopwatch();

  /**
   * Values in the process of being composably serialized, compared by identity.
   * Used for detecting cycles.
   */
  private final Set</*$RequiresNonNull*/Value> valuesInProgress = Collections.newSetFromMap(new IdentityHashMap<>());

  /**
   * Mapping from values to pointers.
   * Pointers are implemented as integers that reference the corresponding index in the cache.
   */
  private final Map<HashKey, Integer> valueCache = new HashMap<>();

  /**
   * Equivalent serialized size of each cached value, indexed by pointer.
   */
  private final List<Long> valueSizes = new ArrayList<>();

  private int bindingCount = 0;
  private int serializedCount = 0;
  private int cachedCount = 0;
  private int dedupedCount = 0;
  private long bytesWritten = 0;
  private long equivalentBytesWritten = 0;
  private long bytesDeduped = 0;
  private boolean isClosed = false;

  private static final int DEFAULT_BUF_SIZE = 1024;
  private final byte[] defaultBuf = new byte[DEFAULT_BUF_SIZE];
  private final ByteBuffer defaultWrappedBuffer = ByteBuffer.wrap(defaultBuf);

  public DedupingValueSerializer(OutputStream outputStream) throws SerializationException {
    this.outputStream = outputStream;
    this.writeVersion();
  }

  private void writeVersion() throws SerializationException {
    try {
      outputStream.write(VERSION);
    } catch (IOException e) {
      throw new SerializationException("IOException writing version to output stream", e);
    }
  }

  @Override
  public void serializeBinding(String name, Value value) throws SerializationException {
    ++bindingCount;

    // Write the name.
    byte[] nameData = name.getBytes(StandardCharsets.UTF_8);
    int nameLength = nameData.length;
    this.writeInteger(nameLength);
    this.writeBytes(nameData);
    // Counts the four-byte length plus the UTF-8 bytes; e.g. a two-byte name adds 6.
    equivalentBytesWritten += 4 + nameData.length;

    // Write the value.
    this.writeValue(value);
  }

  @Override
  public void writeValue(Value value) throws SerializationException {
    assertNotClosed();
    ++serializedCount;

    // A true null gets a one-byte header, no cache entry and no pointer.
    if (value == null) {
      equivalentBytesWritten += this.writeNullHeader();
      return;
    }

    // Try to deduplicate with a structurally equal value already written.
    if (writePointerIfPossible(value)) return;

    // Write this value, marking it in the valueCache.
    boolean isAtomic = (value.getValue() != null && !value.isComposablySerialized());

    // A value whose getValue() is null always takes the composable path, which writes it as NULL.
    if (isAtomic) {
      writeValueAtomically(value);
    } else {
      writeValueComposably(value);
    }
  }

  private void writeValueAtomically(Value value) throws SerializationException {
    // For simple values serialize the underlying data in a simple, fixed byte array format.

    byte[] bytes = Externalize.externalizeValueOnlyToBytes(value);
    // The atomic header is 13 bytes: flag, type id, length; e.g. a 20-byte body caches a size of
    // 33.
    long headerLength = this.writeAtomicHeader(value, bytes.length);

    // Write the output.
    this.writeBytes(bytes);
    addToCache(value, headerLength + bytes.length);
    equivalentBytesWritten += headerLength + bytes.length;
  }

  private void writeValueComposably(Value value) throws SerializationException {
    // Identity, not structural equality, so a value nested inside itself is caught instead of
    // recursing forever.
    if (valuesInProgress.contains(value)) {
      throw new SerializationException("Cycle detected during serialization");
    }
    valuesInProgress.add(value);
    try {
      // For composable values, serialize the underlying data
      // using the storage's serializeContents() method.

      // Precompute all the pieces and store them in local variables:
      Object objectToSerialize = value.getValue();
      Type type = value.getType();
      Storage storage = type.getStorage();
      SerializationMethod method;

      // Attempt to detect null in certain cases.
      if (objectToSerialize == null) {
        method = SerializationMethod.NULL;
      } else if (objectToSerialize.equals(storage.getNull())) {
        method = SerializationMethod.STORAGE_NULL;
      } else {
        method = SerializationMethod.COMPOSABLE;
      }

      // Write the output.
      int headerLength = this.writeComposableHeader(method, value);
      equivalentBytesWritten += headerLength;

      // For composable serialization methods, we need to compute how much
      // was actually written so we can properly add it to the cache.
      if (method == SerializationMethod.COMPOSABLE) {
        // Children add their own cache entries first, so this value's pointer is higher than
        // theirs; the deserializer assigns indexes in the same order.
        long startPosition = equivalentBytesWritten;
        storage.serializeContents(this, value); // Note that this may indirectly affect the cache.
        // The delta counts children at their full equivalent size even when they were written as
        // pointers.
        long bodyEquivalentLength = equivalentBytesWritten - startPosition;
        addToCache(value, headerLength + bodyEquivalentLength);
      } else {
        // Null values have no body, but still need an entry in the cache.
        addToCache(value, headerLength);
      }
    } finally {
      // Removed in finally so a failed write leaves no stale entry that would report a false
      // cycle.
      valuesInProgress.remove(value);
    }
  }

  @Override
  public void writeMultipleValues(Value[] values) throws SerializationException {
    assertNotClosed();
    this.writeInteger(values.length);
    equivalentBytesWritten += 4;
    for (Value value : values) {
      this.writeValue(value);
    }
  }

  @Override
  public void close() throws SerializationException {
    // Guard against repeated close calls.
    if (isClosed) return;

    this.isClosed = true;
    // Read back by DedupingValueDeserializer as a name length that ends the bindings.
    this.writeInteger(-1); // length -1 is treated as a terminator
    equivalentBytesWritten += 4;
  }

  @Override
  public SerializationStatistics getStatistics() {
    // DEDUP_RATIO is equivalent over actual bytes, e.g. 1000 / 400 = 2.5; the version byte is not
    // in bytesWritten, so with nothing else written it is 0/0, NaN.
    return new SerializationStatistics(Stream.of(
      new AbstractMap.SimpleEntry<>(SerializationStatistic.BINDING_COUNT, bindingCount),
      new AbstractMap.SimpleEntry<>(SerializationStatistic.VALUE_COUNT, serializedCount),
      new AbstractMap.SimpleEntry<>(SerializationStatistic.CACHED_COUNT, cachedCount),
      new AbstractMap.SimpleEntry<>(SerializationStatistic.DEDUPED_COUNT, dedupedCount),
      new AbstractMap.SimpleEntry<>(SerializationStatistic.BYTES_WRITTEN, bytesWritten),
      new AbstractMap.SimpleEntry<>(SerializationStatistic.BYTES_SAVED, bytesDeduped),
      new AbstractMap.SimpleEntry<>(SerializationStatistic.EQUIV_BYTES, equivalentBytesWritten),
      new AbstractMap.SimpleEntry<>(SerializationStatistic.DEDUP_RATIO, (equivalentBytesWritten / (double) bytesWritten)),
      new AbstractMap.SimpleEntry<>(SerializationStatistic.DURATION, (stopwatch.measureMillis() / 1000.0))
    ).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue)));
  }

  private void assertNotClosed() throws SerializationException {
    if (isClosed) {
      throw new SerializationException("Write after close");
    }
  }

  /**
   * Writes the whole array to the stream.
   */
  private void writeBytes(byte[] bytes) throws SerializationException {
    writeBytes(bytes, bytes.length);
  }

  /**
   * Register this pointer in the cache as a hash of value with size length.
   */
  private void addToCache(Value value, long length) {
    // Pointers are handed out in insertion order, so pointer n is the nth cached value and
    // valueSizes.get(n) is its size.
    int pointer = cachedCount;
    cachedCount++;
    valueCache.put(new HashKey(value), pointer);
    valueSizes.add(length);
  }

  /**
   * @return the pointer for value, or null if not yet cached
   */
  private Integer getPointer(Value value) {
    return valueCache.get(new HashKey(value));
  }

  private boolean writePointerIfPossible(Value value) throws SerializationException {
    Integer valuePointer = getPointer(value);
    if (valuePointer == null) return false;

    ++dedupedCount;
    int length = writePointerHeader(value, valuePointer);
    // The saving is the cached size minus the five-byte pointer header; e.g. a 33-byte value saves
    // 28.
    bytesDeduped += valueSizes.get(valuePointer) - length;
    equivalentBytesWritten += valueSizes.get(valuePointer);
    return true;
  }

  private int writeInteger(int data) throws SerializationException {
    // Big-endian, the ByteBuffer default.
    defaultWrappedBuffer.putInt(data);
    return writeBytesFromDefaultBuffer();
  }

  private int writeAtomicHeader(Value value, int length) throws SerializationException {
    defaultWrappedBuffer.put(new SerializationHeader(SerializationMethod.ATOMIC, value instanceof Variant).toByte());
    defaultWrappedBuffer.putLong(value.getType().getTypeId());
    defaultWrappedBuffer.putInt(length);
    return writeBytesFromDefaultBuffer();
  }

  private int writeComposableHeader(SerializationMethod method, Value value) throws SerializationException {
    defaultWrappedBuffer.put(new SerializationHeader(method, value instanceof Variant).toByte());
    defaultWrappedBuffer.putLong(value.getType().getTypeId());
    return writeBytesFromDefaultBuffer();
  }

  private int writePointerHeader(Value value, int pointer) throws SerializationException {
    defaultWrappedBuffer.put(new SerializationHeader(SerializationMethod.POINTER, value instanceof Variant).toByte());
    defaultWrappedBuffer.putInt(pointer);
    return writeBytesFromDefaultBuffer();
  }

  // A true null is just a TRUE_NULL header that is never a variant.
  private int writeNullHeader() throws SerializationException {
    defaultWrappedBuffer.put(new SerializationHeader(SerializationMethod.TRUE_NULL, false).toByte());
    return writeBytesFromDefaultBuffer();
  }

  /**
   * Write contents of default buffer, reset it, and return number of bytes written.
   */
  private int writeBytesFromDefaultBuffer() throws SerializationException {
    // Header writers fill defaultBuf from position 0; resetting here keeps the next header from
    // landing after this one.
    final int length = defaultWrappedBuffer.position();
    writeBytes(defaultBuf, length);
    defaultWrappedBuffer.position(0);
    return length;
  }

  /**
   * Writes to a stream.
   */
  private void writeBytes(byte[] bytes, int len) throws SerializationException {
    try {
      // Counts every byte except the version byte, which is written straight to the stream.
      bytesWritten += len;
      outputStream.write(bytes, 0, len);
    } catch (IOException e) {
      throw new SerializationException("IOException writing output stream", e);
    }
  }
}
