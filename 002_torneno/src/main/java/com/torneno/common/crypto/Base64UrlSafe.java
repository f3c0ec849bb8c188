package com.torneno.common.crypto;

import org.apache.commons.codec.binary.Base64;

/**
 * Utility class for implementing RFC 3548 URL-safe custom alphabet MIME-compatible Base64 encoding.
 */
public class Base64UrlSafe implements Base64Codec {
  /**
   * Output uses '-' and '_' and has no '=' padding, so it can sit in a URL unescaped.
   */
  @Override
  public String encode(byte[] binaryData) {
    return Base64.encodeBase64URLSafeString(binaryData);
  }
  /**
   * Commons Codec decodes both the URL-safe and the standard alphabet here.
   */
  @Override
  public byte[] decode(String base64String) {
    return Base64.decodeBase64(base64String);
  }
}
