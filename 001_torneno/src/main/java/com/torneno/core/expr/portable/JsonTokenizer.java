package com.torneno.core.expr.portable;

import java.io.IOException;
import java.io.Reader;
import java.io.Serializable;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * Tokenizer with one character of lookahead. ch always holds the next unread character, or -1 at
 * end of input, so each read method must leave ch on the first character after its token.
 */
final class JsonTokenizer {

  /** -1 */
  public static final int NOT_FOUND = -1;

  /** Invalid null */
  private static final String INVALID_NULL_MESSAGE = "Invalid null";

  /** Invalid true */
  private static final String INVALID_TRUE_MESSAGE = "Invalid true";

  /** Invalid false */
  private static final String INVALID_FALSE_MESSAGE = "Invalid false";

  /** Length of HEX_DIGITS lookup table */
  private static final int LOOKUP_TABLE_SIZE = 256;

  /**
   * A lookup table designed to efficiently map characters to hexadecimal digits (from decimal 0 to 15);
   * 
   * Uses a lookup table to map ASCII characters to their hexadecimal digit equivalents; 0 hexadecimal is 0 decimal, up
   * through f hexadecimal is 15 decimal; invalid characters are indicated by INVALID_HEX_DIGIT.
   */
  private static final int[] HEX_DIGITS = new int[LOOKUP_TABLE_SIZE];

  /** Value returned when hexadecimal digit is not found. */
  private static final int INVALID_HEX_DIGIT = -1;

  /** 10. */
  private static final int NUMERIC_BASE_10 = 10;

  /** 4. */
  private static final int NIBBLE_1_BITSHIFT = 4;

  /** 8. */
  private static final int NIBBLE_2_BITSHIFT = 8;

  /** 12. */
  private static final int NIBBLE_3_BITSHIFT = 12;

  // ASCII characters

  static {
    // Every slot gets the invalid marker first, so only the 22 hex characters below map to a
    // digit.
    for (int i = 0; i < LOOKUP_TABLE_SIZE; i++) {
      HEX_DIGITS[i] = INVALID_HEX_DIGIT;
    }

    HEX_DIGITS['0'] = 0;
    HEX_DIGITS['1'] = 1;
    HEX_DIGITS['2'] = 2;
    HEX_DIGITS['3'] = 3;
    HEX_DIGITS['4'] = 4;
    HEX_DIGITS['5'] = 5;
    HEX_DIGITS['6'] = 6;
    HEX_DIGITS['7'] = 7;
    HEX_DIGITS['8'] = 8;
    HEX_DIGITS['9'] = 9;
    HEX_DIGITS['a'] = NUMERIC_BASE_10;
    HEX_DIGITS['b'] = NUMERIC_BASE_10 + 1;
    HEX_DIGITS['c'] = NUMERIC_BASE_10 + 2;
    HEX_DIGITS['d'] = NUMERIC_BASE_10 + 3;
    HEX_DIGITS['e'] = NUMERIC_BASE_10 + 4;
    HEX_DIGITS['f'] = NUMERIC_BASE_10 + 5;
    HEX_DIGITS['A'] = NUMERIC_BASE_10;
    HEX_DIGITS['B'] = NUMERIC_BASE_10 + 1;
    HEX_DIGITS['C'] = NUMERIC_BASE_10 + 2;
    HEX_DIGITS['D'] = NUMERIC_BASE_10 + 3;
    HEX_DIGITS['E'] = NUMERIC_BASE_10 + 4;
    HEX_DIGITS['F'] = NUMERIC_BASE_10 + 5;
  }

  private static final JsonReader.Keyword NULL = JsonReader.NULL;

  private static final JsonReader.Keyword TRUE = JsonReader.TRUE;

  private static final JsonReader.Keyword FALSE = JsonReader.FALSE;

  private static final JsonReader.Keyword OPEN_BRACKET = JsonReader.OPEN_BRACKET;

  private static final JsonReader.Keyword CLOSE_BRACKET = JsonReader.CLOSE_BRACKET;

  private static final JsonReader.Keyword OPEN_BRACE = JsonReader.OPEN_BRACE;

  private static final JsonReader.Keyword CLOSE_BRACE = JsonReader.CLOSE_BRACE;

  private static final JsonReader.Keyword COMMA = JsonReader.COMMA;

  private static final JsonReader.Keyword COLON = JsonReader.COLON;

  /** Expected # of tokens. */
  private static final int EXPECTED_COUNT_OF_TOKENS = 256;

  /** The Reader object stream. */
  private final Reader reader;

  /** The lookahead character. */
  private int ch;

  /** The current token number */
  private int tokenNumber;

  /**
   * Constructor.
   * 
   * @param reader Reader to be tokenized
   * @param initialCapacity expected number of tokens
   * @throws IOException if could not read first character
   */
  public JsonTokenizer(final Reader reader,
      final int initialCapacity) throws IOException {
    // Starts at -1 so the first readOneToken call numbers its token 0.
    this.tokenNumber = -1;
    // Zero is rejected as well as negatives.
    if (initialCapacity < 1) {
      throw new IllegalArgumentException("Cannot pass negative initialCapacity [" + initialCapacity
          + "]");
    }
    if (reader == null) {
      throw new NullPointerException("reader");
    }
    this.reader = reader;
    // Read the first character
    this.ch = reader.read();
  }

  /**
   * Constructor.
   * 
   * @param reader Reader to be tokenized
   * @throws IOException if could not read first character
   */
  public JsonTokenizer(final Reader reader) throws IOException {
    this(reader,
        EXPECTED_COUNT_OF_TOKENS);
  }

  /**
   * Constructor.
   * 
   * @param string String to be tokenized
   * @param initialCapacity expected number of tokens
   * @throws IOException if could not read first character
   */
  public JsonTokenizer(final String string,
      final int initialCapacity) throws IOException {
    this(new StringReader(string),
        initialCapacity);
  }

  /**
   * Constructor.
   * 
   * @param string String to be tokenized
   * @throws IOException if could not read first character
   */
  public JsonTokenizer(final String string) throws IOException {
    this(new StringReader(string));
  }

  /**
   * Skip Whitespace characters.
   * 
   * @return current character
   * @throws IOException if could not read character
   */
  int skipWhitespace() throws IOException {
    // Character.isWhitespace(-1) is false, so this stops at end of input. readOneToken does not
    // skip whitespace itself, so callers must call this before each token.
    while (Character.isWhitespace(this.ch)) {
      this.ch = this.reader.read();
    }
    return this.ch;
  }

  /**
   * Read a single token from the Reader.
   * 
   * @return JSON token
   * @throws IOException if cannot read it, or if it is invalid
   */
  Serializable readOneToken() throws IOException {
    // Incremented before the token is parsed, so an error reports the number of the token being
    // read.
    this.tokenNumber++;
    Serializable foundKeyword;
    // Only the first character decides the token kind. Anything not listed throws, naming the
    // received character.
    switch (ch) {
      case '[':
        foundKeyword = OPEN_BRACKET;
        this.ch = this.reader.read();
        break;
      case ']':
        foundKeyword = CLOSE_BRACKET;
        this.ch = this.reader.read();
        break;
      case '{':
        foundKeyword = OPEN_BRACE;
        this.ch = this.reader.read();
        break;
      case '}':
        foundKeyword = CLOSE_BRACE;
        this.ch = this.reader.read();
        break;
      case ',':
        foundKeyword = COMMA;
        this.ch = this.reader.read();
        break;
      case ':':
        foundKeyword = COLON;
        this.ch = this.reader.read();
        break;
      case 'n':
        foundKeyword = NULL;
        readNull();
        break;
      case 't':
        foundKeyword = TRUE;
        readTrue();
        break;
      case 'f':
        foundKeyword = FALSE;
        readFalse();
        break;
      case '-':
      case '0':
      case '1':
      case '2':
      case '3':
      case '4':
      case '5':
      case '6':
      case '7':
      case '8':
      case '9':
        foundKeyword = this.readNumber();
        break;
      case '"':
        foundKeyword = this.readString();
        break;
      default:
        throw JsonRuntimeException.receivedAtButExpected(this.tokenNumber,
            receivedCharacterMessage(this.ch),
            "One of []{},:\"ntf-0123456789");
    }
    return foundKeyword;
  }

  /**
   * Message describing the received character.
   * 
   * @param character Character that was received
   * @return Message describing the received character
   */
  private static String receivedCharacterMessage(final int character) {
    // NOT_FOUND is what Reader.read returns at end of input.
    if (character == NOT_FOUND) {
      return "End of File";
    }
    return "Character code " + character + " [" + ((char) character) + "]";
  }

  /**
   * Reads a number value.
   * 
   * @return Number value
   * @throws IOException if cannot read it, or if it is invalid
   */
  private Number readNumber() throws IOException {
    // Digits are collected without the decimal point so the whole significand is one unscaled
    // integer. The point position and the exponent are folded into the scale.
    final StringBuilder sb = new StringBuilder();
    if (this.ch == '-') {
      sb.append((char) this.ch);
      this.ch = this.reader.read();
    }
    while (this.ch >= '0' && this.ch <= '9') {
      sb.append((char) this.ch);
      this.ch = this.reader.read();
    }
    // With no fraction or exponent the result is a BigInteger of any length; with either one it is
    // a BigDecimal.
    if (this.ch == '.' || this.ch == 'e' || this.ch == 'E') {
      int scale = 0;
      if (this.ch == '.') {
        this.ch = this.reader.read();
        while (this.ch >= '0' && this.ch <= '9') {
          scale++;
          sb.append((char) this.ch);
          this.ch = this.reader.read();
        }
      }
      if (this.ch == 'e' || this.ch == 'E') {
        this.ch = reader.read();
        boolean isNegative = false;
        if (this.ch == '+') {
          this.ch = this.reader.read();
        }
        else if (this.ch == '-') {
          isNegative = true;
          this.ch = this.reader.read();
        }
        int exp = 0;
        while (this.ch >= '0' && this.ch <= '9') {
          // Shift the exponent one decimal place left and append the digit
          exp *= NUMERIC_BASE_10;
          exp += this.ch - '0';
          this.ch = this.reader.read();
        }
        if (isNegative) {
          // A BigDecimal's value is unscaled × 10^-scale, so a positive exponent lowers the scale.
          // For example, "12.5e2" collects 125 with scale 1; exponent 2 makes the scale -1, giving
          // 1250. "12.5e-2" gives scale 3, which is 0.125.
          scale += exp;
        }
        else {
          scale -= exp;
        }
      }
      return new BigDecimal(new BigInteger(sb.toString()), scale);
    }
    else {
      return new BigInteger(sb.toString());
    }
  }

  /**
   * Assert that the next input character is the one expected.
   * 
   * @param expectCharacter Character to look for.
   * @param errorMessage Error message to print if it is not found.
   * @return lookahead character
   * @throws IOException If could not read the character from the Reader
   */
  private int expectCharacter(final char expectCharacter,
      final String errorMessage) throws IOException {
    // This reads first and then compares, so on entry ch must still hold the previous, already
    // matched letter.
    this.ch = this.reader.read();
    if (this.ch != expectCharacter) {
      throw JsonRuntimeException.receivedAtButExpected(this.tokenNumber,
          this.ch + ": " + errorMessage,
          expectCharacter);
    }
    return this.ch;
  }

  /**
   * Reads a "null" keyword from the Reader.
   * 
   * @return lookahead character
   * @throws IOException If cannot read it, or if it is invalid
   */
  private int readNull() throws IOException {
    // The leading 'n' is already in ch from readOneToken. Each call reads and checks the next
    // letter.
    this.expectCharacter('u',
        INVALID_NULL_MESSAGE);
    this.expectCharacter('l',
        INVALID_NULL_MESSAGE);
    this.expectCharacter('l',
        INVALID_NULL_MESSAGE);
    // After the last letter matches, advance once more so ch holds the character following the
    // keyword.
    this.ch = this.reader.read();
    return this.ch;
  }

  /**
   * Reads a "true" keyword from the Reader.
   * 
   * @return lookahead character
   * @throws IOException If cannot read it, or if it is invalid
   */
  private int readTrue() throws IOException {
    this.expectCharacter('r',
        INVALID_TRUE_MESSAGE);
    this.expectCharacter('u',
        INVALID_TRUE_MESSAGE);
    this.expectCharacter('e',
        INVALID_TRUE_MESSAGE);
    this.ch = this.reader.read();
    return this.ch;
  }

  /**
   * Reads a "false" keyword from the Reader.
   * 
   * @return lookahead character
   * @throws IOException If cannot read it, or if it is invalid
   */
  private int readFalse() throws IOException {
    this.expectCharacter('a',
        INVALID_FALSE_MESSAGE);
    this.expectCharacter('l',
        INVALID_FALSE_MESSAGE);
    this.expectCharacter('s',
        INVALID_FALSE_MESSAGE);
    this.expectCharacter('e',
        INVALID_FALSE_MESSAGE);
    this.ch = this.reader.read();
    return this.ch;
  }

  /**
   * Convert a hexadecimal character to an int; Throw an exception if its not one of 0, ..., 9, a, ..., f, A, ..., F.
   * 
   * @param hexChar Character from 0-9, a-f or A-F
   * @return int 0 to 15, inclusive
   * @throws JsonRuntimeException If its not one of 0, ..., 9, a, ..., f, A, ..., F.
   */
  private int hexDigit(final int hexChar) {
    if (hexChar > LOOKUP_TABLE_SIZE - 1) {
      throw JsonRuntimeException.receivedAtButExpectedHexCharacter(this.tokenNumber,
          hexChar);
    }
    // Characters above 255 were rejected just above. The value is never -1 here because
    // expectHexChar rejects end of input.
    final int digit = HEX_DIGITS[hexChar & (LOOKUP_TABLE_SIZE - 1)];
    if (digit == INVALID_HEX_DIGIT) {
      throw JsonRuntimeException.receivedAtButExpectedHexCharacter(this.tokenNumber,
          hexChar);
    }
    return digit;
  }

  /**
   * Expects a Hex character; If we reach the end of input, it throws an exception.
   * 
   * @param positionText Label showing position in a sequence of hex characters
   * @return hex digit character
   * @throws IOException if reached end of input prematurely
   */
  private int expectHexChar(final String positionText) throws IOException {
    // Reads from the reader directly, bypassing ch; readString reloads ch after the escape.
    final int uHexDigit = this.reader.read();
    if (uHexDigit == NOT_FOUND) {
      throw JsonRuntimeException.receivedAtButExpected(this.tokenNumber,
          "end of String",
          positionText + " Hex Character of Unicode Escape");
    }
    return uHexDigit;
  }

  /**
   * Read four hex digits as a unicode char.
   * 
   * @return Char that is the result of the four hex digits
   * @throws IOException if there is a premature end of the input
   */
  private char readHexDigitsAsUnicodeChar() throws IOException {
    final int uHex1 = this.expectHexChar("First");
    final int uHex2 = this.expectHexChar("Second");
    final int uHex3 = this.expectHexChar("Third");
    final int uHex4 = this.expectHexChar("Fourth");
    final int nibble3 = this.hexDigit(uHex1);
    final int nibble2 = this.hexDigit(uHex2);
    final int nibble1 = this.hexDigit(uHex3);
    final int nibble0 = this.hexDigit(uHex4);
    // Four digits always yield a single UTF-16 unit. A character outside the Basic Multilingual
    // Plane arrives as two escapes, appended one after the other.
    return (char) ((nibble3 << NIBBLE_3_BITSHIFT) | (nibble2 << NIBBLE_2_BITSHIFT)
        | (nibble1 << NIBBLE_1_BITSHIFT) | nibble0);
  }

  /**
   * @param sb Previously built string that is being appended.
   * @param nextStringChar Character following the backslash
   * @throws IOException If not followed by one of '"\/bfnrtu
   */
  private void applyBackslashStringEscape(final StringBuilder sb,
      final char nextStringChar) throws IOException {
    switch (nextStringChar) {
      case '"':
        sb.append('\"');
        break;
      case '\'':
        sb.append('\'');
        break;
      case '\\':
        sb.append('\\');
        break;
      case '/':
        sb.append('/');
        break;
      case 'b':
        sb.append('\b');
        break;
      case 'f':
        sb.append('\f');
        break;
      case 'n':
        sb.append('\n');
        break;
      case 'r':
        sb.append('\r');
        break;
      case 't':
        sb.append('\t');
        break;
      case 'u':
        sb.append(this.readHexDigitsAsUnicodeChar());
        break;
      default:
        throw JsonRuntimeException.receivedAtButExpected(this.tokenNumber,
            nextStringChar,
            "One of '\"\\/bfnrtu");
    }
  }

  /**
   * Reads a string value.
   * 
   * @return String value
   * @throws IOException if cannot read it, or if it is invalid
   */
  private String readString() throws IOException {
    final StringBuilder sb = new StringBuilder();
    // Skip the opening quote.
    this.ch = this.reader.read();
    getCharacters: while (true) {
      switch (this.ch) {
        case NOT_FOUND:
          throw JsonRuntimeException.receivedAtButExpected(this.tokenNumber,
              "end of String",
              "Quote");
        // Consume the closing quote so ch is left on the character after the string.
        case '"':
          this.ch = this.reader.read();
          break getCharacters;
        case '\\':
          this.ch = this.reader.read();
          this.applyBackslashStringEscape(sb,
              (char) this.ch);
          this.ch = this.reader.read();
          break;
        default:
          sb.append((char) this.ch);
          this.ch = this.reader.read();
      }
    }
    return sb.toString();
  }
}
