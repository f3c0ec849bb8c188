package com.torneno.core.expr.fn.serialization;

/**
 * Converts between byte arrays and their hexadecimal text, two digits a byte.
 */
public final class HexUtils {

  private static final char[] UPPER_DIGITS = "0123456789ABCDEF".toCharArray();
  private static final char[] LOWER_DIGITS = "0123456789abcdef".toCharArray();

  private HexUtils() {
  }

  public static String bytesToHex(byte[] bytes) {
    return bytesToHex(bytes, UPPER_DIGITS);
  }

  public static String bytesToHexLower(byte[] bytes) {
    return bytesToHex(bytes, LOWER_DIGITS);
  }

  private static String bytesToHex(byte[] bytes, char[] digits) {
    char[] hex = new char[bytes.length * 2];
    for (int i = 0; i < bytes.length; i++) {
      int b = bytes[i] & 0xFF;
      hex[i * 2] = digits[b >>> 4];
      hex[i * 2 + 1] = digits[b & 0x0F];
    }
    return new String(hex);
  }

  /**
   * Reads hexadecimal text in either case. Text of odd length or holding a character that is no
   * hexadecimal digit throws IllegalArgumentException.
   */
  public static byte[] hexToBytes(String hex) {
    int length = hex.length();
    if (length % 2 != 0) {
      throw new IllegalArgumentException("Hexadecimal text must have an even length: " + length);
    }
    byte[] bytes = new byte[length / 2];
    for (int i = 0; i < bytes.length; i++) {
      bytes[i] = (byte) ((digit(hex, i * 2) << 4) | digit(hex, i * 2 + 1));
    }
    return bytes;
  }

  private static int digit(String hex, int index) {
    int digit = Character.digit(hex.charAt(index), 16);
    if (digit < 0) {
      throw new IllegalArgumentException("Not a hexadecimal digit at " + index + ": " + hex.charAt(index));
    }
    return digit;
  }
}
