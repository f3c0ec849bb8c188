/*
 * An unchecked parse error that records the token received and the tokens expected, with static
 * factories that format an "Expected [...], but received [...]" message. Every factory and locator
 * method throws the new exception itself instead of returning it; the declared return type only
 * lets call sites be written as "throw ...". The location methods add an index or field name to
 * the message and throw again, keeping the received and expected values.
 */
package com.torneno.core.expr.portable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class JsonRuntimeException
  extends RuntimeException
{

  private final Serializable received;

  private final Serializable [] expected;

  protected JsonRuntimeException (String msg, Object received, Serializable... expected)
  {
    super(msg);
    if (received == null)
    {
      this.received = null;
    }
    else
    {
      // A received value that is not Serializable is kept as its toString text, so the exception
      // itself stays serializable.
      this.received = (received instanceof Serializable) ? (Serializable) received : received.toString();
    }
    this.expected = expected;
  }

  /**
   * Wrapped form: received stays null and getExpected returns an empty list.
   */
  protected JsonRuntimeException (Throwable t)
  {
    super(t);
    this.received = null;
    this.expected = null;
  }

  public Object getReceived ()
  {
    return received;
  }

  /**
   * Builds a new raw list on each call, so callers cannot change the stored expected array through
   * it.
   */
  public List getExpected ()
  {
    List r = new ArrayList();
    if (expected == null)
    {
      return r;
    }
    for (Object o : expected)
    {
      r.add(o);
    }
    return r;
  }
  
  private final static String stringOf (Object o)
  {
    if ( o instanceof Character )
    {
      Character ch = (Character) o;
      // Characters show their code point too, e.g. ':' becomes "Character [::58]".
      return "Character [" + ch + ":" + (int) ch.charValue() + "]";
    }
    else
    {
      return (o == null) ? "null" : o.toString();
    }
  }
  
  public static void receivedButExpectedMessage (StringBuilder sb, Object received, Serializable... expected)
  {
    // Example: received "x" with expected NULL and COLON gives "Expected [null, :], but received
    // [x class java.lang.String]".
    if (expected != null && expected.length > 0)
    {
      sb.append("Expected [");
      int length = expected.length;
      sb.append(stringOf(expected[0]));
      for (int i = 1; i < length; i++)
      {
        sb.append(", ").append(stringOf(expected[i]));
      }
      sb.append("], but received [");
    }
    else
    {
      sb.append("Received [");
    }
    sb.append(stringOf(received));
    if (received != null)
    {
      sb.append(' ').append( received.getClass() );
    }
    sb.append(']');
  }

  public static JsonRuntimeException receivedAtButExpected (int tokenNumber, Object received, Serializable... expected)
  { 
    StringBuilder sb = new StringBuilder();
    receivedButExpectedMessage(sb, received, expected);
    sb.append(" at token number [").append(tokenNumber).append(']');
    throw new JsonRuntimeException(sb.toString(), received, expected);
  }

  public static JsonRuntimeException receivedButExpected (Object received, Serializable... expected)
  {
    StringBuilder sb = new StringBuilder();
    receivedButExpectedMessage(sb, received, expected);
    throw new JsonRuntimeException(sb.toString(), received, expected);
  }

  public static JsonRuntimeException receivedAtButExpectedHexCharacter (int tokenNumber, Object received)
  {
    // The description string is passed as the single expected value shown in the message.
    throw receivedAtButExpected(tokenNumber, received, "Valid Hex Character, one of 0123456789abcdefABCDEF");
  }

  public static JsonRuntimeException receivedButExpectedHexCharacter (Object received)
  {
    throw receivedButExpected(received, "Valid Hex Character, one of 0123456789abcdefABCDEF");
  }

  public JsonRuntimeException atArrayElement (int arrayIndexBasedAtZero)
  {
    String msg = getMessage() + " at index [" + arrayIndexBasedAtZero + "]";
    // Each call appends another location, so nested calls build a path such as "at field [a] at
    // index [2]".
    throw new JsonRuntimeException(msg, received, expected);
  }

  public JsonRuntimeException atFieldElement (String field)
  {
    String msg = getMessage() + " at field [" + field + "]";
    throw new JsonRuntimeException(msg, received, expected);
  }

  public static JsonRuntimeException wrap (Throwable t)
  {
    throw new JsonRuntimeException(t);
  }

}
