package com.torneno.core.expr.bind.serialization;

/**
 * Header for a serialized Value.
 * This is a serialization flag byte that contains the id of the serialization method
 * and whether the serialized value is a Variant.
 */
final class SerializationHeader {
  private final SerializationMethod method;
  private final boolean isVariant;

  SerializationMethod getMethod() {
    return this.method;
  }

  boolean isVariant() {
    return this.isVariant;
  }

  SerializationHeader(SerializationMethod method, boolean isVariant) {
    this.method = method;
    this.isVariant = isVariant;
  }

  // The lowest four bits hold the method ordinal, bit 4 the variant flag.
  byte toByte() {
    // Reordering SerializationMethod changes the bytes on the wire; e.g. ordinal 3 with the
    // variant flag gives 0x13, 19.
    return (byte) (method.ordinal() | (isVariant ? 1<<4 : 0));
  }

  static SerializationHeader fromByte(byte value) {
    // This uses the encoding of toByte() in reverse.
    final int methodId = value & 0xf; // lowest four bits
    // Rejects ids with no method; bits above bit 4 are ignored.
    if (methodId >= SerializationMethod.values().length) {
      throw new IllegalArgumentException("Invalid serialization header " + methodId);
    }
    SerializationMethod method = SerializationMethod.values()[methodId];
    boolean isVariant = (value & 1 << 4) == (1 << 4);
    return new SerializationHeader(method, isVariant);
  }
}
