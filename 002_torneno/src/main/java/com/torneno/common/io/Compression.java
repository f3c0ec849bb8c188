/*
 * Converts text to and from gzip-compressed Base64 strings: compress(String) takes the UTF-8
 * bytes, gzips them and Base64-encodes the result through the shared codec, and decompress(String)
 * reverses those steps in the opposite order. The byte-array overloads perform only the gzip step
 * and pass null through unchanged. isCompressed reports whether a byte array starts with the gzip
 * header.
 */
package com.torneno.common.io;

import com.torneno.common.crypto.Base64Codec;
import com.torneno.common.crypto.Base64Standard;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class Compression {
  private static final Base64Codec codec = new Base64Standard();
  private Compression() {
  }

  public static final boolean isCompressed(byte[] bytes) throws IOException {
    // Null or one-byte input cannot hold the two-byte header, so it is reported as not compressed.
    if (bytes == null || bytes.length < 2) {
      return false;
    };
    // Builds a little-endian 16-bit value with masks that stop sign extension, so a stream
    // starting 0x1f 0x8b yields 0x8b1f, which equals GZIP_MAGIC.
    int head = (bytes[0] & 0x000000ff) | (bytes[1] << 8 & 0x0000ff00);
    return GZIPInputStream.GZIP_MAGIC == head;
  }

  public static final byte[] decode(String encoded) {
    return codec.decode(encoded);
  }

  public static final String decompress(String encoded) throws IOException {
    return null == encoded ? encoded :
      new String(decompress(codec.decode(encoded)), StandardCharsets.UTF_8);
  }

  public static final byte[] decompress(byte[] bytes) throws IOException {
    if (bytes == null) {
      return bytes;
    }
    // The constructor reads the gzip header at once, so input that is not gzip data fails here
    // with an IOException.
    GZIPInputStream gzis = new GZIPInputStream(new ByteArrayInputStream(bytes));
    ByteArrayOutputStream bout = new ByteArrayOutputStream();
    byte[] buffer = new byte[1024];
    int length = 0;
    try {
      while ((length = gzis.read(buffer)) != -1) {
        bout.write(buffer, 0, length);
      }
    } finally {
      gzis.close();
    }
    return bout.toByteArray();
  }

  public static final String compress(String text) throws IOException {
    return null == text ? text :
      codec.encode(compress(text.getBytes(StandardCharsets.UTF_8)));
  }

  public static final byte[] compress(byte[] bytes) throws IOException {
    if (bytes == null) {
      return bytes;
    }
    ByteArrayOutputStream bout = new ByteArrayOutputStream();
    GZIPOutputStream gzout = new GZIPOutputStream(bout);
    ByteArrayInputStream reader = new ByteArrayInputStream(bytes);
    byte[] buffer = new byte[1024];
    int length = 0;
    while ((length = reader.read(buffer)) != -1) {
      gzout.write(buffer, 0, length);
    }
    // Closing finishes the stream and writes the gzip trailer; reading the buffer before this
    // would give truncated output.
    gzout.close();
    return bout.toByteArray();
  }
}
