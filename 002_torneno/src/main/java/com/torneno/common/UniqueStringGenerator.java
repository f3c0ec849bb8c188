package com.torneno.common;

import com.torneno.common.crypto.Base64UrlSafe;
import com.google.common.base.Function;

import java.security.SecureRandom;

/**
 * Generate a short but unique number of characters string.
 *
 */
public class UniqueStringGenerator {
  /*
   * The random string generator. This takes in a Function that determines whether or not a
   * string is valid (i.e. whether or not a uniqueness constraint is satisfied, or not).
   * Returns an empty string if no valid candidate is found after 10000 attempts.
   */
  public static String generateUniqueString(Function<String, Boolean> isValidFunction) {
    // One generator serves all attempts.
    SecureRandom r = new SecureRandom();
    for (int i = 0; i < 10000; i++) {
      // Each candidate encodes 4 random bytes (32 bits), and the caller's function decides
      // uniqueness. After 10000 rejected candidates the empty string is returned.
      byte[] bytes = new byte[4];
      r.nextBytes(bytes);
      Base64UrlSafe encoder = new Base64UrlSafe();
      String stubCandidate = encoder.encode(bytes);

      if (isValidFunction.apply(stubCandidate)) {
        return stubCandidate;
      }
    }
    return "";
  }
}
