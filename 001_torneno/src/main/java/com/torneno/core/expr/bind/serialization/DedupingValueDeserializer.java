/*
 * Reads the stream written by DedupingValueSerializer. The constructor checks a leading version
 * byte. After it come bindings: each is a big-endian int name length, the UTF-8 name bytes and one
 * value, and a length of -1 ends the list. Each value starts with a header byte. True nulls and
 * pointers add nothing to valueCache, while every other value is appended only after the values
 * nested in it, so cache indices follow the order in which the serializer assigns pointers. A
 * pointer is an index into that cache, returned as a plain Value or as a Variant on demand.
 */
package com.torneno.core.expr.bind.serialization;

import com.torneno.common.monitoring.Stopwatch;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.fn.serialization.DataHandler;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.common.exceptions.AppianRuntimeException;
import com.torneno.suiteapi.common.exceptions.ErrorCode;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * This impl is NOT thread safe; it's expected to be used by a single thread.
 */
public final class DedupingValueDeserializer implements ValueDeserializer {

  private final InputStream inputStream;
  private final Stopwatch stopwatch = new Stopwatch();
  /**
   * Set once by readVersion during construction; any value other than 1 rejects the stream.
   */
  private byte version;
  /**
   * Set by close; after that every readBytes call fails, so no further value or binding can be
   * read.
   */
  private boolean isClosed = false;

  /**
   * Holds one decoded value in the form it was first stored in. It builds the other form lazily
   * and keeps both, so a pointer can be answered as a Variant or as a plain Value whichever way
   * the original was written.
   */
  private static class CacheEntry {
    private /*$MonotonicNonNull*/ Value value;
    private /*$MonotonicNonNull*/ Variant variant;

    CacheEntry(Value value) {
      if (value instanceof Variant) {
        this.variant = (Variant) value;
      } else {
        this.value = value;
      }
    }

    Value getValue() {
      if (this.value == null) {
        // Unwraps the Variant by rebuilding a plain value from its type and stored contents.
        this.value = variant.getType().fromDeserializedStorage(variant.getValue());
      }
      return value;
    }

    Variant getVariant() {
      if (this.variant == null) {
        this.variant = new Variant(value);
      }
      return variant;
    }
  }

  /**
   * Values that we have already deserialized.
   * Pointers are implemented as integers that reference the corresponding index in the cache.
   */
  private final List<CacheEntry> valueCache = new ArrayList<>(1024);

  /**
   * bindingCount counts bindings fully consumed; fromCache counts pointer headers read; valueCount
   * counts every deserializeValue call, including nulls and pointers.
   */
  private int bindingCount = 0;
  private int fromCache = 0;
  private int valueCount = 0;

  public DedupingValueDeserializer(InputStream inputStream) throws DeserializationException {
    this.inputStream = inputStream;
    // The version byte must come first, so an empty stream or one in another format fails at
    // construction.
    this.readVersion();
    // Must match the version written by DedupingValueSerializer.
    if (version != 1) {
      throw new DeserializationException("Unexpected serialization version: " + version);
    }
  }

  private void readVersion() throws DeserializationException {
    try {
      int versionInt = inputStream.read();
      if (versionInt == -1) {
        throw new DeserializationException("underflow reading version from input stream");
      }
      this.version = (byte) versionInt;
    } catch (IOException e) {
      throw new DeserializationException("IOException reading version from input stream", e);
    }
  }

  private void readBytes(/*$NotNull*/ byte[] dst, int len) throws DeserializationException {
    if (dst == null) throw new NullPointerException();
    if (len <= 0) throw new IndexOutOfBoundsException();
    readBytes(dst, 0, len);
  }

  private void readBytes(byte[] dst, int off, int len) throws DeserializationException {
    if (isClosed) throw new DeserializationException("Read after close");

    try {
      int n = 0;
      // InputStream.read may return fewer bytes than asked, so the loop repeats until len bytes
      // arrive; -1 before then means the stream ended early.
      while (n < len) {
        int count = inputStream.read(dst, off + n, len - n);
        if (count == -1) {
          throw new DeserializationException("underflow reading input stream");
        }
        n += count;
      }
    } catch (IOException e) {
      throw new DeserializationException("IOException reading input stream", e);
    }
  }

  /**
   * Reads len bytes into a new array that grows only as data actually arrives.
   */
  private byte[] readByteArray(int len) throws DeserializationException {
    if (len < 0) throw new DeserializationException("Invalid length " + len);
    // Starts at no more than 1024 bytes and doubles each time the array fills, so a corrupt huge
    // length fails on underflow before its full size is allocated. For len 3000 it reads 1024,
    // grows to 2048 and reads 1024 more, then grows to min(3000, 4096) = 3000 and reads the last
    // 952.
    byte[] result = new byte[Math.min(len, DEFAULT_BUF_SIZE)];
    int n = 0;
    while (n < len) {
      if (n == result.length) {
        result = Arrays.copyOf(result, (int) Math.min(len, 2L * n));
      }
      readBytes(result, n, result.length - n);
      n = result.length;
    }
    return result;
  }

  /**
   * Reads the next byte from the input stream.
   *
   * @throws DeserializationException if the stream ends or an I/O error occurs.
   */
  private byte readByte() throws DeserializationException {
    readBytes(defaultBuf, 1);
    return defaultBuf[0];
  }

  private static final int DEFAULT_BUF_SIZE = 1024;
  private final byte[] defaultBuf = new byte[DEFAULT_BUF_SIZE];
  private final ByteBuffer defaultWrappedBuffer = ByteBuffer.wrap(defaultBuf);

  private int readInt() throws DeserializationException {
    readBytes(defaultBuf, 4);
    // getInt and getLong advance the position, so it is reset to 0 before each decode;
    // ByteBuffer's default order makes these big-endian, matching the serializer's writes.
    defaultWrappedBuffer.position(0);
    return defaultWrappedBuffer.getInt();
  }

  private long readLong() throws DeserializationException {
    readBytes(defaultBuf, 8);
    defaultWrappedBuffer.position(0);
    return defaultWrappedBuffer.getLong();
  }

  @Override
  public void deserializeBindings(BiConsumer<String,Value> bindingConsumer) {
    while (deserializeOneBinding(bindingConsumer)) {
      ++bindingCount;
    }
  }

  private boolean deserializeOneBinding(BiConsumer<String,Value> bindingConsumer) {
    // Placeholder used in the error message if the name itself fails to read.
    String name = "the binding's key"; // in case there's an error up front
    try {
      int nameLength = readInt();
      // -1 is the terminator the serializer writes on close; returning false ends
      // deserializeBindings' loop.
      if (nameLength == -1) {
        return false;
      }

      byte[] nameData = this.readByteArray(nameLength);
      name = new String(nameData, StandardCharsets.UTF_8);

      Value internalizedValue = deserializeValue();

      bindingConsumer.accept(name, internalizedValue);
      return true;
    } catch (DeserializationException e) {
      // A read failure is rethrown unchecked with the binding's name, which stops the whole
      // deserializeBindings loop.
      throw new AppianRuntimeException(e, ErrorCode.UI_SERVICE_CANNOT_INTERPRET_CONTEXT, "Internalization of " + name);
    }
  }

  @Override
  public Value deserializeValue() throws DeserializationException {
    ++valueCount;
    SerializationHeader header = SerializationHeader.fromByte(this.readByte());
    SerializationMethod method = header.getMethod();
    boolean isVariant = header.isVariant();

    // A true null carries no type id and takes no cache slot.
    if (method == SerializationMethod.TRUE_NULL) {
      return null;
    }

    if (method == SerializationMethod.POINTER) {
      ++fromCache;
      int pointer = this.readInt();
      // A pointer can only refer to a value already cached, that is, one earlier in the stream.
      if (pointer < 0 || pointer >= valueCache.size()) {
        throw new DeserializationException("Invalid pointer " + pointer);
      }
      return isVariant ? valueCache.get(pointer).getVariant() : valueCache.get(pointer).getValue();
    }

    long typeId = readLong();
    Type<Object> type = Type.getType(typeId);

    Object storage;

    if (method == SerializationMethod.NULL) {
      storage = null;
    } else if (method == SerializationMethod.STORAGE_NULL) {
      storage = type.getStorage().getDeprecatedNull();
    } else if (method == SerializationMethod.COMPOSABLE) {
      // The storage reads nested values by calling back into this deserializer, which caches them
      // first; this value is cached only afterwards, matching the serializer's order.
      storage = type.getStorage().deserializeContents(this, type);
    } else if (method == SerializationMethod.ATOMIC) {
      int length = this.readInt();
      ByteBuffer wrappedBuffer;
      // Payloads of up to 1024 bytes reuse the shared buffer instead of allocating; longer ones
      // get a new array from readByteArray.
      if (length <= DEFAULT_BUF_SIZE) {
        readBytes(defaultBuf, length);
        defaultWrappedBuffer.position(0);
        wrappedBuffer = defaultWrappedBuffer;
      } else {
        byte[] buffer = readByteArray(length);
        wrappedBuffer = ByteBuffer.wrap(buffer);
      }
      storage = DataHandler.read(wrappedBuffer);
    } else {
      throw new DeserializationException("unexpected serialization method " + method);
    }

    // The variant flag from the header decides whether the returned and cached value is wrapped as
    // a Variant.
    Value value = isVariant ? Variant.toVariant(type.fromDeserializedStorage(storage)) : type.fromDeserializedStorage(storage);
    // Appending gives this value the next index, which is the pointer the serializer assigned when
    // it first wrote an equal value.
    valueCache.add(new CacheEntry(value));

    return value;
  }

  /**
   * Deserializes an array of values, preceded by its length.
   */
  @Override
  public Value[] deserializeMultipleValues() throws DeserializationException {
    int length = this.readInt();
    if (length < 0) {
      throw new DeserializationException("Invalid length " + length);
    }
    // Capacity is capped at 1024 so a corrupt length cannot force a large allocation before any
    // value is read.
    List<Value> values = new ArrayList<>(Math.min(length, DEFAULT_BUF_SIZE));

    for (int i = 0; i < length; i++) {
      values.add(deserializeValue());
    }

    return values.toArray(new Value[0]);
  }

  @Override
  public void close() {
    isClosed = true;
  }

  @Override
  public DeserializationStatistics getStatistics() {
    // DURATION is the stopwatch's milliseconds converted to seconds; CACHED_COUNT is the cache
    // size, the number of values decoded in full.
    return new DeserializationStatistics(Stream.of(
      new AbstractMap.SimpleEntry<>(DeserializationStatistic.BINDING_COUNT,   bindingCount),
      new AbstractMap.SimpleEntry<>(DeserializationStatistic.VALUE_COUNT,     valueCount),
      new AbstractMap.SimpleEntry<>(DeserializationStatistic.CACHED_COUNT,    valueCache.size()),
      new AbstractMap.SimpleEntry<>(DeserializationStatistic.DEDUPED_COUNT,   fromCache),
      new AbstractMap.SimpleEntry<>(DeserializationStatistic.DURATION,        (stopwatch.measureMillis() / 1000.0))
    ).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue)));
  }
}
