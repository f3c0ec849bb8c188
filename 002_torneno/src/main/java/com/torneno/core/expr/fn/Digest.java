/*
 * Hashes a string's UTF-8 bytes with the named MessageDigest algorithm and returns the digest as
 * lowercase hex, two characters per byte. An unknown algorithm or encoding is rethrown as a
 * FunctionException naming it.
 */
package com.torneno.core.expr.fn;

import com.torneno.core.expr.exceptions.FunctionException;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.script.ScriptException;

public abstract class Digest extends UniformStringNoNullCheck {
  private static final String ENCODING = "UTF-8";

  public static String digest(String message, String algorithm) throws ScriptException {
    try {
      // MessageDigest.getInstance throws NoSuchAlgorithmException for an unknown algorithm name,
      // which the catch below rewraps.
      MessageDigest md = MessageDigest.getInstance(algorithm);
      md.update(message.getBytes(ENCODING));
      byte[] result = md.digest();
      
      StringBuilder sb = new StringBuilder();
      for(byte data : result) {
        // Mask to the unsigned byte value so that each byte gives at most two hex digits
        String append = Integer.toHexString(data & 0xff);
        // Example: byte -1 masks to 255 and gives "ff", while byte 10 gives "a" and is padded to
        // "0a"; a 32-byte SHA-256 result therefore yields 64 characters.
        switch (append.length()) {
          case 0:
            sb.append("00");
            break;
          case 1:// A single hex digit needs a preceding 0.
            sb.append('0').append(append);
            break;
          case 2:
            sb.append(append);
            break;
        }
      }

      return sb.toString();
    }
    catch(NoSuchAlgorithmException e) {
      throw new FunctionException("NoSuchAlgorithmException: " + algorithm, e);
    }
    catch(UnsupportedEncodingException e) {
      throw new FunctionException("UnsupportedEncodingException: " + ENCODING, e);
    }
  }
}
