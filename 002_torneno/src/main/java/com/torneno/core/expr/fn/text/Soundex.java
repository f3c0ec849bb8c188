/*
 * Builds a four-character Soundex-style code: the string's first letter followed by up to three
 * digit codes, zero-padded and uppercased. op passes each item to soundex, and soundex_old builds
 * a similar code in a single pass with different repeat handling.
 */
package com.torneno.core.expr.fn.text;

import com.torneno.core.expr.fn.UniformStringNoNullCheck;

public class Soundex extends UniformStringNoNullCheck {

  private static final char IGNORE = '\0';
  
  @Override
  public String op(String item) {
    return soundex(item);
  }
  
  public static String soundex(String x) {

    if (x == null) {
      return null;
    }

    if (x.length() == 0) {
      return " 000";
    }

    x = x.toLowerCase();

    StringBuilder sb = new StringBuilder();
    char init = x.charAt(0);

    int length = x.length();

    // Each character gets exactly one code, so sb stays as long as x; digits, spaces and letters
    // outside the groups get '9', except the first character, which keeps itself.
    for (int i = 0; i < length; i++) {
      
      // '9' marks a letter without a code
      char insert = '9';
      switch (x.charAt(i)) {
        case 'b':
        case 'f':
        case 'p':
        case 'v':
          insert = '1';
          break;

        case 'c':
        case 'g':
        case 'j':
        case 'k':
        case 'q':
        case 's':
        case 'x':
        case 'z':
          insert = '2';
          break;

        case 'd':
        case 't':
          insert = '3';
          break;

        case 'l':
          insert = '4';
          break;

        case 'm':
        case 'n':
          insert = '5';
          break;

        case 'r':
          insert = '6';
          break;

        default:
          if (i == 0) {
            insert = x.charAt(i); // in case the first letter is unrepresented
          }
      }

      sb.append(insert);
    }

    StringBuilder noRepeats = new StringBuilder();
    char previous = IGNORE;

    // Adjacent equal codes collapse, including the first letter's own code, so in "pfister" the f
    // (1) merges into the p (1); a '9' between two equal codes keeps both.
    for (int i = 0; i < length; i++) {
      char ch = sb.charAt(i);
      if (ch != previous) {
        noRepeats.append(ch);
      }
      previous = ch;
    }

    // Removes the first letter's entry, because init puts the letter itself back at the front.
    noRepeats.deleteCharAt(0); // get rid of first letter

    length = noRepeats.length();

    // Walks backward so that each deletion leaves the indices still to be checked unchanged.
    for (int i = length - 1; i >= 0; i--) { // get rid of the uncoded letters
      if (noRepeats.charAt(i) == '9') {
        noRepeats.deleteCharAt(i);
      }
    }

    sb = new StringBuilder();

    // For "Robert": the codes are 6 9 1 9 6 3, none repeat, dropping the first leaves 9 1 9 6 3,
    // removing the 9s leaves 163, and the result is R163.
    sb.append(init);
    int trail = noRepeats.length();
    if (trail > 3) {
      trail = 3;
    }
    sb.append(noRepeats.substring(0, trail)); // append three at most
    // pad with zeros to make length four
    int pad = 4 - sb.length();
    if (pad > 0) {
      sb.append("0000".substring(0, pad));
    }

    return sb.toString().toUpperCase();
  }

   /**
    * Uncoded letters are skipped without resetting previous, so equal codes separated by vowels
    * merge, and the first letter's code is never compared. For "Tymczak": T, M 5, C 2, Z and K
    * skipped, padded to T520.
    */
   public static String soundex_old(String x) {

    if (x == null) {
      return null;
    }

    if (x.length() == 0) {
      return "0000";
    }

    x = x.toUpperCase();
    StringBuilder sb = new StringBuilder();
    sb.append(x.charAt(0));

    int length = x.length();
    char previous = '\0';

    for (int i = 1; i < length; i++) {

      char insert = '\0';
      switch (x.charAt(i)) {

      case 'B':
      case 'F':
      case 'P':
      case 'V':
        insert = '1';
        break;

      case 'C':
      case 'G':
      case 'J':
      case 'K':
      case 'Q':
      case 'S':
      case 'X':
      case 'Z':
        insert = '2';
        break;

      case 'D':
      case 'T':
        insert = '3';
        break;

      case 'L':
        insert = '4';
        break;

      case 'M':
      case 'N':
        insert = '5';
        break;

      case 'R':
        insert = '6';
        break;
      }

      if ((insert != previous) && (insert != '\0')) {
        sb.append(insert);
        previous = insert;
        // Returns as soon as the letter and three digits are present.
        if (sb.length() == 4) {
          return sb.toString();
        }
      }
    }
    sb.append("0000".substring(0, 4 - sb.length()));
    return sb.toString();
  }
}
