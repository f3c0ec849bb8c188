/*
 * Serializes Java values to and from a tagged binary layout: each value is a 4-byte type id
 * followed by a body that the chosen subclass handles. Writing picks a handler from the value's
 * runtime class, and reading picks one from the type id through DataHandlerTypes. Callers call
 * size first to allocate the buffer and then write, and the size counts the type id too.
 */
package com.torneno.core.expr.fn.serialization;

import java.nio.ByteBuffer;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// Base class which describes a DataHandler,
// which is responsible for the conversion & serialization of
// the designated AppianScriptStore data type wire format.

public abstract class DataHandler<T> {
  private static final Logger LOG = LoggerFactory.getLogger(DataHandler.class);

  final int typeId;

  private static <V> DataHandler<? super V> getHandler(V value) {
    // String[] is tested before Object[] because a String[] is also an Object[]; a value of any
    // unmatched class yields null.
    @SuppressWarnings("unchecked")
    DataHandler<? super V> hdlr =
    // @formatter:off
      value instanceof Integer ? (DataHandler<? super V>)IntegerHandler.INSTANCE :
      value instanceof String[] ? (DataHandler<? super V>)SymbolVectorHandler.INSTANCE :
      value instanceof Object[] ? (DataHandler<? super V>)ListHandler.INSTANCE :
      value instanceof String ? (DataHandler<? super V>)SymbolHandler.INSTANCE :
      value instanceof int[] ? (DataHandler<? super V>)IntegerVectorHandler.INSTANCE :
      value == null ? NullHandler.INSTANCE :
      value instanceof Double ? (DataHandler<? super V>)FloatHandler.INSTANCE :
      value instanceof double[] ? (DataHandler<? super V>)FloatVectorHandler.INSTANCE :
      value instanceof List<?> ? (DataHandler<? super V>)DictionaryHandler.INSTANCE :
      value instanceof Byte ? (DataHandler<? super V>)CharacterHandler.INSTANCE :
      value instanceof byte[] ? (DataHandler<? super V>)CharacterVectorHandler.INSTANCE :
      null;
    return hdlr;
    // @formatter:on
  }

  public static <V> V read(ByteBuffer buffer) {
    @SuppressWarnings("unchecked")
    DataHandler<V> dh = (DataHandler<V>) DataHandlerTypes.getType(buffer.getInt());
    return dh.readValue(buffer);
  }

  public static <V> void write(ByteBuffer buffer, V value) {
    // An unsupported value leaves handler null and fails here, so callers run size first, where
    // the failure carries a message.
    DataHandler<? super V> handler = getHandler(value);
    buffer.putInt(handler.typeId);
    handler.writeValue(buffer, value);
  }

  public static <V> int size(V value) {
    DataHandler<? super V> handler = getHandler(value);
    if (handler == null) {
      // Names the offending class; a Throwable value is also logged with its stack trace before
      // the exception is raised.
      String msg = "No DataHandler for " + (value != null ? value.getClass() : "null");
      if (value instanceof Throwable) {
        LOG.error("Throwable w/o DataHandler", (Throwable) value);
      }
      throw new NullPointerException(msg);
    }
    return handler.sizeValue(value);
  }

  DataHandler(int typeId) {
    this.typeId = typeId;
  }

  abstract T readValue(ByteBuffer buffer);

  abstract void writeValue(ByteBuffer buffer, T value);

  abstract int sizeValue(T value);
}
