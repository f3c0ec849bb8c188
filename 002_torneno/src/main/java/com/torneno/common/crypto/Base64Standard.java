package com.torneno.common.crypto;

import org.apache.commons.codec.binary.Base64;

/**
 * Utility class for standard RFC 4648 Base64 encoding, with '+' and '/' and '=' padding, on a
 * single line.
 */
public class Base64Standard implements Base64Codec {
  @Override
  public String encode(byte[] binaryData) {
    return Base64.encodeBase64String(binaryData);
  }

  @Override
  public byte[] decode(String base64String) {
    return Base64.decodeBase64(base64String);
  }
}
