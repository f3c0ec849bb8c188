package com.torneno.core.expr.portable;

import java.io.IOException;
import java.io.Reader;
import java.io.Serializable;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Scanning and parsing of JSON text token list with sequence numbers.
 */
public final class JsonTokenList
{
  public static final int NOT_FOUND = -1;

  private static final JsonReader.Keyword OPEN_BRACKET = JsonReader.OPEN_BRACKET;
  private static final JsonReader.Keyword CLOSE_BRACKET = JsonReader.CLOSE_BRACKET;
  private static final JsonReader.Keyword OPEN_BRACE = JsonReader.OPEN_BRACE;
  private static final JsonReader.Keyword CLOSE_BRACE = JsonReader.CLOSE_BRACE;

  /**
   * Starts at -1 so that the pre-increment gives the first token the number 0.
   */
  private int tokenNumber = NOT_FOUND;

  private int depth;

  private int currentSequence;

  /**
   * Largest sequence number
   */
  private int maxSequence;

  private final static int EXPECTED_COUNT_OF_TOKENS = 256;

  private final static int EXPECTED_COUNT_OF_SEQUENCES = 256;

  /**
   * Captures sequence at depth numbers.
   */
  private int[] sequenceAtDepth = new int[EXPECTED_COUNT_OF_SEQUENCES];

  private final List<Serializable> jsonTokenList;

  private int[] jsonTokenDepth;

  /**
   * Parallel to jsonTokenList: entry i holds the sequence of token i. Each opening bracket or
   * brace starts a fresh sequence number and the top level is 0, so sibling containers at the same
   * depth never share one. Example: {"a":[1],"b":2} puts { "a" : in seq 1, [ 1 ] in seq 2, and ,
   * "b" : 2 } back in seq 1.
   */
  private int[] jsonTokenSequence;

  public JsonTokenList (Reader input, int initialCapacity)
    throws IOException
  {
    // At least 1 is required because expand doubles the length, and a zero-length array would
    // never grow.
    if ( initialCapacity < 1 )
    {
      throw new IllegalArgumentException("Cannot pass negative initialCapacity [" + initialCapacity +  "]");
    }
    jsonTokenList = new ArrayList<Serializable>(initialCapacity);
    jsonTokenDepth = new int[initialCapacity];
    jsonTokenSequence = new int[initialCapacity];
    
    JsonTokenizer jsonTokenizer = new JsonTokenizer(input, initialCapacity);
    Serializable jsonToken;
    while (-1 != jsonTokenizer.skipWhitespace())
    {
      ++tokenNumber;
      jsonToken = jsonTokenizer.readOneToken();
      
      // Tokenizer output is compared by identity, so only the shared Keyword instances count as
      // brackets.
      if ( jsonToken == OPEN_BRACKET )
      {
        // Opening tokens get the new depth and sequence before being added, and closing tokens are
        // added before the depth drops. Both brackets therefore belong to the container they
        // delimit, which is what lets scanFor stop at a container's own closing token.
        increaseDepth();
        addJsonToken(OPEN_BRACKET);
      }
      else if ( jsonToken == CLOSE_BRACKET )
      {
        addJsonToken(CLOSE_BRACKET);
        decreaseDepth(CLOSE_BRACKET);
      }
      else if ( jsonToken == OPEN_BRACE )
      {
        increaseDepth();
        addJsonToken(OPEN_BRACE);
      }
      else if ( jsonToken == CLOSE_BRACE )
      {
        addJsonToken(CLOSE_BRACE);
        decreaseDepth(CLOSE_BRACE);
      }
      else
      {
        addJsonToken(jsonToken);
      }
    }
  }

  public JsonTokenList (Reader input)
    throws IOException
  {
    this(input, EXPECTED_COUNT_OF_TOKENS);
  }
  
  public JsonTokenList (String json, int initialCapacity)
    throws IOException
  {
    this( new StringReader(json), initialCapacity );
  }

  public JsonTokenList (String json)
    throws IOException
  {
    this( new StringReader(json) );
  }

  /**
   * Scan for the next occurrence of specified JSON token from the given token, within the given
   * sequence number.  This is useful for finding Object field names, for example.  If the JSON
   * token is not found within the given sequence or depth then NOT_FOUND is returned.
   *
   * @param jsonToken token value to be matched.
   * @param fromTokenNumber starts searching for this token number.
   * @param inSequence search for token within this sequence number, or at this depth.  Typical
   *        values are the current sequence number, which will limit the scan to remain within
   *        the current object or array, or NOT_FOUND, which will ignore depth and any object nesting,
   *        search for the first occurrence of the token in the entire JSON.
   *
   * @return index of the first token found, within the specified sequence, or NOT_FOUND.
   */
  public int scanFor (Object jsonToken, int fromTokenNumber, int inSequence)
  {
    // A negative sequence searches the whole list, ignoring containers.
    if ( inSequence < 0 )
    {
      return scanForAnySequence(jsonToken, fromTokenNumber);
    }

    final int size = size();
    for (int i = fromTokenNumber; i < size; i++)
    {
      // Tokens of nested containers carry other sequence numbers and are skipped.
      if (getJsonTokenSequence(i) == inSequence)
      {
        Object scannedToken = get(i);
        // The match is tested before the close check, so scanning for a closing token finds it.
        // Objects.equals also compares BigDecimal scale, so 1.0 does not match 1.00.
        if ( Objects.equals(scannedToken, jsonToken) )
        {
          return i;
        }
        // The container's closing token ends the search. Sequence 0 holds no closing tokens, so a
        // top-level scan runs to the end.
        if ( JsonReader.CLOSE_BRACE.equals(scannedToken) )
        {
          return NOT_FOUND;
        }
        if ( JsonReader.CLOSE_BRACKET.equals(scannedToken) )
        {
          return NOT_FOUND;
        }
      }
    }
    return NOT_FOUND;
  }

  /**
   * Search for the next occurrence of specified JSON token by scanning forward from the
   * given token number.  If the JSON token contains an Object/Map, this can therefore scan across object boundaries.
   *
   * @param jsonToken token value to be matched.
   * @param fromTokenNumber starts searching for this token number.
   *
   * @return index of the first token found, within the specified sequence, or NOT_FOUND.
   */
  public int scanForAnySequence (Object jsonToken, int fromTokenNumber)
  {
    final int size = size();
    for (int i = fromTokenNumber; i < size; i++)
    {
      Object scannedToken = get(i);
      if ( Objects.equals(scannedToken, jsonToken) )
      {
        return i;
      }
    }
    return NOT_FOUND;
  }
    
  private static int[] expand (int[] arrayToExpand)
  {
    // The input length must be positive, because doubling 0 stays 0.
    int [] expandedArray = new int[arrayToExpand.length * 2];
    System.arraycopy(arrayToExpand, 0, expandedArray, 0, arrayToExpand.length);
    return expandedArray;
  }
  
  private int increaseDepth ()
  {
    ++depth;
    ++maxSequence;
    if (depth >= sequenceAtDepth.length)
    {
      sequenceAtDepth = expand(sequenceAtDepth);
    }
    sequenceAtDepth[depth] = maxSequence;
    currentSequence = maxSequence;
    return currentSequence;
  }

  private int decreaseDepth (Serializable token)
  {
    // Only a closing token with no open container takes the depth below zero.
    --depth;
    if ( depth < 0 )
    {
      throw JsonRuntimeException.wrap (
        new RuntimeException("Unmatched token " + token
          + " decreased token stack depth below zero at token number ["
          + tokenNumber + ']'));
    }
    currentSequence = sequenceAtDepth[depth];
    return currentSequence;
  }

  private Serializable addJsonToken (Serializable token)
  {
    int size = jsonTokenList.size();
    jsonTokenList.add(token);
    // size is the index of the token just added. The arrays grow when that index reaches their
    // length.
    if (size >= jsonTokenDepth.length)
    {
      jsonTokenDepth = expand(jsonTokenDepth);
    }
    if (size >= jsonTokenSequence.length)
    {
      jsonTokenSequence = expand(jsonTokenSequence);
    }
    jsonTokenDepth[size] = depth;
    jsonTokenSequence[size] = currentSequence;
    return token;
  }

  public int size ()
  {
    return jsonTokenList.size();
  }

  public Serializable get (int index)
  {
    return jsonTokenList.get(index);
  }

  public int getJsonTokenDepth (int index)
  {
    return jsonTokenDepth[index];
  }

  public int getJsonTokenSequence (int index)
  {
    return jsonTokenSequence[index];
  }

  @Override
  public String toString ()
  {
    int size = size();
    StringBuilder sb = new StringBuilder(size);
    for (int i = 0; i < size; i++)
    {
      sb.append( JsonTokenToString.jsonTokenToString(get(i)) );
    }
    return sb.toString();
  }
}
