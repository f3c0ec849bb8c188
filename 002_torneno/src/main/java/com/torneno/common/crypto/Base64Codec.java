/*
 * Contract for turning bytes into Base64 text and back, so callers can choose the alphabet.
 */
package com.torneno.common.crypto;

public interface Base64Codec {
  String encode(byte[] binaryData);
  byte[] decode(String base64String);
}
