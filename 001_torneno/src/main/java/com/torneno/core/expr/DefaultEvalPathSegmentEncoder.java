/*
 * Assigns each path segment string an integer code, keeping a forward map from segment to code and
 * a reverse map from code to segment. The no-argument and array constructors reserve code 0 for
 * the empty segment. encodeEvalPathSegment returns StringInterner.get of an existing code, or
 * draws a new one from an atomic counter. decodeEvalPathSegmentCode reads the reverse map. The
 * table can be exported as a dictionary or as a string array indexed by code minus one, and either
 * form passed back to a constructor resumes numbering after it.
 */
package com.torneno.core.expr;

import com.torneno.core.data.Dictionary;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.util.StringInterner;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

/**
 * Default implementation of {@link EvalPathSegmentEncoder}, mapping eval path segments to
 * integer codes and back.
 *
 * When constructed from an existing eval path segment array or dictionary, segments not yet
 * known continue to be encoded with new codes following the existing ones.
 */
public class DefaultEvalPathSegmentEncoder implements EvalPathSegmentEncoder
{
  private final Map<String, Integer> evalPathSegmentCodes = new ConcurrentHashMap<>();
  private final Map<Integer, String> reverse = new ConcurrentHashMap<>();
  /**
   * Next code to hand out; it only increases, and a code below it can have no segment if an encode
   * lost a race for it.
   */
  private final AtomicInteger nextEvalPathSegmentCode;
  /**
   * Used only by internCodedString; the no-argument constructor passes identity, which returns its
   * input unchanged.
   */
  private final Function<String, String> codedStringInterner;

  public DefaultEvalPathSegmentEncoder()
  {
    this(Function.identity());
  }

  public DefaultEvalPathSegmentEncoder(Function<String, String> codedStringInterner)
  {
    evalPathSegmentCodes.put("", 0);
    reverse.put(0, "");
    nextEvalPathSegmentCode = new AtomicInteger(1);
    this.codedStringInterner = codedStringInterner;
  }

  public DefaultEvalPathSegmentEncoder(Dictionary evalPathSegmentCodeDictionary, Function<String,
          String> codedStringInterner)
  {
    // Code 0 is kept for the empty segment, so the next code handed out is at least 1.
    int maxCode = 0;
    // Entries are copied as given, and each value must hold an Integer or the cast throws; for
    // codes {"":0, "a":3} new segments start at 4.
    for (Map.Entry<String, Variant> entry : evalPathSegmentCodeDictionary.entrySet())
    {
      Integer code = (Integer) entry.getValue().getRuntimeValue().getValue();
      String segment = entry.getKey();
      evalPathSegmentCodes.put(segment, code);
      reverse.put(code, segment);
      maxCode = Math.max(maxCode, code);
    }
    nextEvalPathSegmentCode = new AtomicInteger(maxCode + 1);
    this.codedStringInterner = codedStringInterner;
  }

  public DefaultEvalPathSegmentEncoder(String[] segments, Function<String, String> codedStringInterner)
  {
    evalPathSegmentCodes.put("", 0);
    reverse.put(0, "");
    // Null or empty segments are skipped, but still consume a code.
    nextEvalPathSegmentCode = new AtomicInteger(segments.length + 1);
    // Array slot i gets code i + 1, so ["a", null, "b"] maps a to 1 and b to 3, and the next code
    // is 4.
    int code = 1;
    for (String segment : segments)
    {
      if (segment != null && !segment.isEmpty())
      {
        evalPathSegmentCodes.put(segment, code);
        reverse.put(code, segment);
      }
      code++;
    }
    this.codedStringInterner = codedStringInterner;
  }

  @Override
  public String encodeEvalPathSegment(String segmentString)
  {
    Integer existingCode = evalPathSegmentCodes.get(segmentString);

    if (existingCode != null)
    {
      return StringInterner.get(existingCode);
    }

    int nextCode = nextEvalPathSegmentCode.getAndIncrement();
    // Two threads can draw different codes for the same new segment; putIfAbsent lets one win, the
    // loser returns the winner's code, and its own drawn code never enters reverse.
    existingCode = evalPathSegmentCodes.putIfAbsent(segmentString, nextCode);

    if (existingCode == null)
    {
      // reverse is written after the forward map, so another thread can briefly see the code
      // before decode can resolve it.
      reverse.put(nextCode, segmentString);
      return StringInterner.get(nextCode);
    }

    return StringInterner.get(existingCode);
  }

  @Override
  public String decodeEvalPathSegmentCode(int code)
  {
    return reverse.get(code);
  }

  @Override
  public Value<Dictionary> evalPathSegmentCodesAsValue()
  {
    Dictionary dictionary = Dictionary
      .of(this.evalPathSegmentCodes, null, Dictionary.SYNC_STATE_DICTIONARY_KEY_CONFIG);
    return Type.DICTIONARY.valueOf(dictionary);
  }

  @Override
  public String[] evalPathSegmentsAsStringArray()
  {
    // Covers codes 1 up to the next code minus one at index code minus 1, with null for any code
    // lacking a segment; the example above gives ["a", null, "b"], which the array constructor
    // reads back to the same codes.
    int unsignedInt = this.nextEvalPathSegmentCode.get() - 1;

    String[] segments = new String[unsignedInt];

    for (int i = 0; i < unsignedInt; i++)
    {
      segments[i] = this.reverse.get(1 + i);
    }
    return segments;
  }

  @Override
  public String internCodedString(String codedString)
  {
    return codedStringInterner.apply(codedString);
  }

  public interface Counter
  {
    void incrementInterned();

    void incrementNotInterned();
  }
}
