/*
 * Hashes a string's UTF-8 bytes with a named MessageDigest algorithm and renders the digest as
 * lowercase hex, two digits per byte, while each subclass picks the algorithm in op. Unknown
 * algorithm names surface as FunctionException.
 */
package com.torneno.core.expr.fn.security;

import com.torneno.core.expr.exceptions.FunctionException;
import com.torneno.core.expr.fn.UniformStringNoNullCheck;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public abstract class Digest extends UniformStringNoNullCheck {

  private static final String ENCODING = "UTF-8";

  /**
   * The output is twice the digest size, e.g. 32 hex characters for a 16-byte MD5 digest; a null s
   * throws NullPointerException from getBytes.
   */
  public static String digest(String s, String algorithm) {
    try {
      MessageDigest md = MessageDigest.getInstance(algorithm);
      md.update(s.getBytes(ENCODING));
      byte[] result = md.digest();
      StringBuilder sb = new StringBuilder();
      for (byte aResult : result) {
        // Mask to the unsigned byte value so negative bytes give two hex digits
        String append = Integer.toHexString(aResult & 0xff);
        // Pads to two digits: byte 0x0a gives "a", appended as "0a", while 0xff gives "ff" as is.
        switch (append.length()) {
          case 0:
            sb.append("00");
            break;
          case 1:
            sb.append('0').append(append);
            break;
          case 2:
            sb.append(append);
            break;
        }
      }
      return sb.toString();
    } catch (NoSuchAlgorithmException e) {
      throw new FunctionException("NoSuchAlgorithmException: " + algorithm, e);
    } catch (UnsupportedEncodingException e) {
      throw new FunctionException("UnsupportedEncodingException: " + ENCODING, e);
    }
  }
}
