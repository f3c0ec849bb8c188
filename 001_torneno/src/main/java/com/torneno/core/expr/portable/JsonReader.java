package com.torneno.core.expr.portable;

import com.torneno.core.expr.portable.storage.StorageVariant;

import java.io.IOException;
import java.io.Reader;
import java.io.Serializable;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * Cursor-based reader over a pre-tokenized JSON token list. The reading methods take their token
 * through next(), so the cursor has already moved past a token when its conversion throws.
 */
public final class JsonReader
{
  /**
   * Token type for JSON literals and punctuation. Equality is by identity, so a Keyword matches
   * only the very instance the tokenizer produced. A string token with the same text, such as
   * "null", never equals NULL.
   */
  public static final class Keyword
    implements Serializable, CharSequence
  {
    private final String keywordText;

    public Keyword (String keyword)
    {
      if (keyword == null)
      {
        throw new NullPointerException("keyword");
      }
      keywordText = keyword;

    }

    public Keyword (char keyword)
    {
      keywordText = new String(new char [] {keyword});
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int length ()
    {
      return keywordText.length();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public char charAt (int index)
    {
      return keywordText.charAt(index);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CharSequence subSequence (int start, int end)
    {
      return keywordText.subSequence(start, end);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString ()
    {
      return keywordText;
    }

    @Override
    public int hashCode ()
    {
      return keywordText.hashCode();
    }

    /**
     * Identity equality keeps keyword tokens apart from strings with the same text. hashCode stays
     * consistent with it because equal objects are one object.
     */
    @Override
    public boolean equals (Object obj)
    {
      return obj == this;
    }
  }

  private static final JsonConstants DEFAULT_JSON_CONSTANTS =
    new JsonConstants( new JsonConstantsBuilder() );

  public static final String POSITIVE_INFINITY_STRING = "Infinity";

  public static final String NEGATIVE_INFINITY_STRING = "-Infinity";
  
  public static final String NAN_STRING = "NaN";

  public static final Keyword NULL = new Keyword("null");
  public static final Keyword TRUE = new Keyword("true");
  public static final Keyword FALSE = new Keyword("false");

  public static final Keyword OPEN_BRACKET = new Keyword('[');
  public static final Keyword CLOSE_BRACKET = new Keyword(']');
  public static final Keyword OPEN_BRACE = new Keyword('{');
  public static final Keyword CLOSE_BRACE = new Keyword('}');

  public static final Keyword COMMA = new Keyword(',');
  public static final Keyword COLON = new Keyword(':');

  private static final Keyword CAT_NUMBER = new Keyword("Number");
  private static final Keyword CAT_STRING = new Keyword("String");

  public static final String JSON_KEY_ID_ANNOTATION = "id";

  private final JsonTokenList jsonTokenList;

  private int cursor;

  private JsonConstants jsonConstants;

  public JsonReader (JsonTokenList jsonTokenList)
  {
    this(jsonTokenList, DEFAULT_JSON_CONSTANTS);
  }
  
  public JsonReader (JsonTokenList jsonTokenList, JsonConstants jsonConstants)
  {
    if (jsonTokenList == null)
    {
      throw new NullPointerException("jsonTokenList");
    }
    if (jsonConstants == null)
    {
      throw new NullPointerException("jsonConstants");
    }
    this.jsonTokenList = jsonTokenList;
    this.jsonConstants = jsonConstants;
  }

  public JsonReader (Reader jsonTextReader)
    throws IOException
  {
    this(new JsonTokenList(jsonTextReader));
  }
  
  public JsonReader (Reader jsonTextReader, JsonConstants jsonConstants)
    throws IOException
  {
    this(new JsonTokenList(jsonTextReader),jsonConstants);
  }

  public JsonReader (String json)
    throws IOException
  {
    this(new StringReader(json));
  }
  
  public JsonReader (String json, JsonConstants jsonConstants)
    throws IOException
  {
    this(new StringReader(json), jsonConstants);
  }

  public JsonReader setJsonConstants (JsonConstants jsonConstants)
  {
    this.jsonConstants = jsonConstants;
    return this;
  }

  public JsonConstants getJsonConstants ()
  {
    return jsonConstants;
  }

  /**
   * Returns the token at the cursor without advancing. Past the last token the list lookup throws.
   */
  public Serializable peekToken ()
  {
    return jsonTokenList.get(cursor);
  }

  /**
   * Returns null when the cursor is on the last token or beyond, so callers can compare the result
   * without a bounds check.
   */
  private Serializable peekNextToken ()
  {
    return cursor < -1 || cursor >= jsonTokenList.size() - 1 ? null : jsonTokenList.get(cursor + 1);
  }

  /**
   * Returns the token at the cursor, then advances by one.
   */
  public Serializable next ()
  {
    return jsonTokenList.get(cursor++);
  }

  public int getCursor ()
  {
    return cursor;
  }

  /**
   * Only positions of existing tokens are accepted, 0 to size() - 1. On an empty list every seek
   * is rejected.
   */
  public void seek (int cursor)
  {
    if (cursor < 0)
    {
      throw new IllegalArgumentException("Cannot set negative cursor");
    }
    if (cursor >= size())
    {
      throw new IllegalArgumentException("Cannot set cursor beyond end");
    }
    this.cursor = cursor;
  }

  public int size ()
  {
    return jsonTokenList.size();
  }

  public int getDepth () 
  {
    return jsonTokenList.getJsonTokenDepth(cursor);
  }

  public int getSequence ()
  {
    return jsonTokenList.getJsonTokenSequence(cursor);
  }

  /**
   * Scan for the next occurrence of specified JSON token from the given token, within the given
   * sequence number.  This is useful for finding Object field names, for example.  If the JSON
   * token is not found within the given sequence then -1 is returned.
   *
   * @param jsonToken token value to be matched.
   * @param fromTokenNumber starts searching for this token number.
   * @param inSequence search for token within this sequence number, or at this depth.  Typical 
   *        values are the current sequence number, which will limit the scan to remain within
   *        the current object or array, or a negative value, which ignores sequences and
   *        therefore effectively searches for any token.
   * 
   * @return index of the first token found, within the specified sequence, or 
   *         <code>JsonTokenList.NOT_FOUND</code> (-1).
   */
  public int scanFor (Object jsonToken, int fromTokenNumber, int inSequence)
  {
    return jsonTokenList.scanFor(jsonToken, fromTokenNumber, inSequence);
  }

  /**
   * Search for the next occurrence of specified JSON token by scanning forward from the
   * given token number, within the current sequence depth.
   *
   * @param jsonToken token value to be matched.
   * @param fromTokenNumber starts searching for this token number.
   *
   * @return index of the first token found, within the specified sequence, or 
   *         <code>JsonTokenList.NOT_FOUND</code> (-1).
   * 
   */
  public int scanFor (Object jsonToken, int fromTokenNumber)
  {
    // The sequence comes from the cursor, not from fromTokenNumber, so the scan stays in the
    // container the cursor is in.
    return jsonTokenList.scanFor(jsonToken, fromTokenNumber, getSequence());
  }

  /**
   * Search for the next occurrence of specified JSON token by scanning forward from the
   * cursor position, within the current sequence depth.
   *
   * @param jsonToken token value to be matched.
   * 
   * @return index of the first token found, within the specified sequence, or 
   *         <code>JsonTokenList.NOT_FOUND</code> (-1).
   */
  public int scanFor (Object jsonToken)
  {
    return jsonTokenList.scanFor(jsonToken, cursor, getSequence());
  }

  /**
   * Finds jsonToken in the current container, starting at initialCursor. On a match the cursor
   * ends just past it and the token is returned. Otherwise null is returned and the cursor is left
   * where it was.
   */
  public Object expectOrScan (int initialCursor, Object jsonToken)
  {
    int cursorForJsonStorageTypeKey = scanFor(jsonToken, initialCursor);
    if (cursorForJsonStorageTypeKey == -1)
    {
      return null;
    }
    seek(cursorForJsonStorageTypeKey);
   return next();
  }

  /**
   * Find first occurrence of a JSON token sequence.
   * @param initialCursor Initial cursor for scanning.
   * @param jsonToken The first expected token.
   * @param thenJsonToken The next expected token.
   * @return The matched token, or <code>null</code> if not matched.
   */
  public Object expectOrScanThen (int initialCursor, Object jsonToken, Object thenJsonToken)
  {
      int scanCursor = initialCursor;
      int cursorForJsonStorageTypeKey;
      // Each candidate is seeked to so that next() can return it. getSequence() then reads a token
      // of the same sequence, so later scans stay in the same container. If nothing matches, the
      // cursor is left on the last candidate tried.
      while ((cursorForJsonStorageTypeKey = scanFor(jsonToken, scanCursor)) != -1)
      {
          seek(cursorForJsonStorageTypeKey);
          Object nextToken = peekNextToken();
          // A candidate that is the final token has no follower, so peekNextToken gives null and
          // the candidate is skipped. thenJsonToken must not be null.
          if (thenJsonToken.equals(nextToken)) {
            return next();
          }
          // Resume after this candidate so the same index is not found again.
          scanCursor = cursorForJsonStorageTypeKey + 1;
      }

      return null;
  }

  /**
   * Integer.MIN_VALUE serves as the null marker, so a JSON value of -2147483648 reads as null.
   */
  public static Integer applyMinValueNull (int i)
  {
    return Integer.MIN_VALUE == i ? null : i;
  }

  /**
   * NaN serves as the null marker for doubles.
   */
  public static Double applyMinValueNull (double d)
  {
    return Double.isNaN(d) ? null : d;
  }

  /**
   * Parses text tokents for an integer.  If the current text token is null, then null will be return;
   * if the current text token cannot be parsed as an integer and number near Integer range
   * then an exception is thrown.
   * 
   * @return Integer parsed from text, or null.
   * @throws JsonRuntimeException if the current text token is not an integer or cannot be parsed as an integer.
   */
  public Integer nextInteger ()
  {
    Object text = next();
    if (NULL.equals(text))
    {
      return null;
    }
    else if ( (text instanceof BigInteger) )
    {
      try
      {
        // Values outside int range fail in the exact conversion and are rethrown wrapped.
        return applyMinValueNull( StorageVariant.intValueExact((BigInteger) text) );
      }
      catch (NumberFormatException | ArithmeticException e)
      {
        throw JsonRuntimeException.wrap(e);
      }
    }
    else if ( (text instanceof BigDecimal) ) {
        try
        {
            // A zero fraction is accepted: 3.0 gives 3. Both 3.5 and 3000000000 throw.
            return applyMinValueNull( ((BigDecimal) text).intValueExact());
        }
        catch (ArithmeticException e)
        {
            throw JsonRuntimeException.wrap(e);
        }
    }
    else if ( text instanceof String )
    {
      try
      {
        // Strings must be plain decimal integers: "42" parses and "42.0" throws.
        return applyMinValueNull(Integer.parseInt((String)text));
      }
      catch (NumberFormatException e)
      {
        throw JsonRuntimeException.wrap(e);
      }
    }
    else if ( OPEN_BRACE.equals(text) )
    {
      // be nice, accept an object
      expectString(JSON_KEY_ID_ANNOTATION);
      expectKeyword(COLON);
      // Only the exact form {"id": n} is accepted. The nested value goes back through nextInteger,
      // so it may itself be null or another id object.
      Integer integerId = nextInteger();
      expectKeyword(CLOSE_BRACE);
      return integerId;
    }
    else
    {
      throw JsonRuntimeException.receivedButExpected(text, NULL, CAT_NUMBER, CAT_STRING, OPEN_BRACE);
    }
  }

  /**
   * Parses text tokents for a double.  If the current text token is null, then null will be return;
   * if the current text token cannot be parsed as a double and number near Double range
   * then an exception is thrown.
   *
   * @return double parsed from text, or null.
   * @throws JsonRuntimeException if the current text token is not a number, string or null.
   */
  public Double nextDouble ()
  {
    Object nextJsonToken = next();
    if (NULL.equals(nextJsonToken))
    {
      return null;
    }
    else if ( (nextJsonToken instanceof BigInteger) )
    {
      // Magnitudes beyond double range become infinities rather than failing.
      return applyMinValueNull( ((BigInteger) nextJsonToken).doubleValue() );
    }
    else if ( (nextJsonToken instanceof BigDecimal) ) {
      return applyMinValueNull( ((BigDecimal) nextJsonToken).doubleValue() );
    }
    else if (nextJsonToken instanceof String)
    {
      String jsonTokenString = (String) nextJsonToken;
      // The named special values are checked before parsing, so the "NaN" string yields NaN rather
      // than the null that applyMinValueNull would give it.
      if ( POSITIVE_INFINITY_STRING.equals(jsonTokenString) )
      {
        return Double.POSITIVE_INFINITY;
      }
      else if ( NEGATIVE_INFINITY_STRING.equals(jsonTokenString) )
      {
        return Double.NEGATIVE_INFINITY;
      }
      else if ( NAN_STRING.equals(jsonTokenString) )
      {
        return Double.NaN;
      }
      return applyMinValueNull(Double.parseDouble((String)nextJsonToken));
    }
    else
    {
      throw JsonRuntimeException.receivedButExpected(nextJsonToken, NULL, CAT_NUMBER, CAT_STRING);
    }
  }

  /**
   * Parses text tokens for a BigInteger.  If the current text token is null, then null will be return;
   * if the current text token cannot be parsed as a BigInteger, then an exception is thrown.
   * 
   * @return BigInteger parsed from text, or null.
   * @throws JsonRuntimeException if the current text token is not a number, string or null.
   */
  public BigInteger nextBigInteger ()
  {
    Object text = next();
    if (NULL.equals(text))
    {
      return null;
    }
    else if ( text instanceof BigInteger )
    {
      return (BigInteger) text;
    }
    else if ( (text instanceof BigDecimal) ) {
      // Fractional values throw instead of truncating: 2.0 gives 2, while 2.5 throws
      // ArithmeticException.
      return ((BigDecimal) text).toBigIntegerExact();
    }
    else if ( text instanceof String )
    {
      return new BigInteger((String)text);
    }
    else
    {
      throw JsonRuntimeException.receivedButExpected(text, NULL, CAT_NUMBER, CAT_STRING);
    }
  }

  /**
   * Parses text tokens for a BigDecimal.  If the current text token is null, then null will be return;
   * if the current text token cannot be parsed as a BigDecimal, then an exception is thrown.
   *
   * @return BigDecimal parsed from text, or null.
   * @throws JsonRuntimeException if the current text token is not a number, string or null.
   */
  public BigDecimal nextBigDecimal ()
  {
    Object text = next();
    if (NULL.equals(text))
    {
      return null;
    }
    else if ( text instanceof BigInteger )
    {
      return new BigDecimal((BigInteger) text);
    }
    else if ( (text instanceof BigDecimal) ) {
      return (BigDecimal) text;
    }
    else if ( text instanceof String )
    {
      return new BigDecimal((String)text);
    }
    else
    {
      throw JsonRuntimeException.receivedButExpected(text, NULL, CAT_NUMBER, CAT_STRING);
    }
  }

  public String nextString ()
  {
    Object text = next();
    if (NULL.equals(text))
    {
      return null;
    }
    else if ( text instanceof String )
    {
      return (String) text;
    }
    else if ( text instanceof Number) {
        // Numbers are rendered by their own toString, so a BigDecimal may come out in exponent
        // form such as 1E+3. Keywords such as TRUE are not Strings and land in the error branch.
        return text.toString();
    }
    else
    {
      throw JsonRuntimeException.receivedButExpected(text, NULL, CAT_NUMBER, CAT_STRING);
    }
  }

  public void expectKeyword (Keyword keyword)
  {
    Object received = next();
    // Identity comparison, matching Keyword.equals.
    if (keyword != received)
    {
      throw JsonRuntimeException.receivedButExpected(received, keyword);
    }
  }

  public void expectString (String expected)
  {
    Object received = next();
    if (! expected.equals(received) )
    {
      throw JsonRuntimeException.receivedButExpected(received, expected);
    }
  }

  /**
   * The error message names only expected1, even though expected2 was also allowed.
   */
  public void expectString (String expected1, String expected2)
  {
    Object received = next();
    if (! expected1.equals(received) && ! expected2.equals(received) )
    {
      throw JsonRuntimeException.receivedButExpected(received, expected1);
    }
  }

  /**
   * The error message names only expected1, even though the other alternatives were also allowed.
   */
  public void expectString (String expected1, String expected2, String expected3)
  {
    Object received = next();
    if (
      ! expected1.equals(received)
      && ! expected2.equals(received)
      && ! expected3.equals(received))
    {
      throw JsonRuntimeException.receivedButExpected(received, expected1);
    }
  }

  @Override
  public String toString ()
  {
    return jsonTokenList.toString();
  }
}
