package com.torneno.core.util;

/**
 * Defines utility methods to process portions of byte data
 */
public interface ByteProcessingOutputStream {
    void write(int b);

    void writeInt(int i);

    void writeDouble(double d);

    void writeLong(long l);

    /**
     * The digesting implementation writes a length prefix, then the encoded bytes.
     */
    void writeString(String s);
}
