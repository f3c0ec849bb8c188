package com.torneno.core.expr.fn.vector;

import com.torneno.core.Constants;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.fn.ResourceBoundCategory;
import com.torneno.core.expr.portable.KeysOptimized;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * <p>
 * This is a utility function that allows processes to be triggered based on signals.
 * This can be used to implement logic that is similar to a BPM moderated join.
 * </p>
 * <p>Keywords:
 * <ul>
 *   <li>queued - required - the cumulative set of previously queued signals</li>
 *   <li>incoming - required - This is the incoming signal label</li>
 *   <li>expecting - required - This is a set of signal labels that we're looking for</li>
 *   <li>requiredCount - optional - This is the number of signals that must be present to trigger</li>
 *   <li>required - optional - This is the subset of signals that must be present</li>
 *   <li>resetOnTrigger - optional - returns null for the "queued" output if triggered is true</li>
 * </ul>
 * </p>
 * <p>Outputs:
 * <ul>
 *   <li>triggered - indicates if the queue has enough signals to fire trigger</li>
 *   <li>queued - This is the cumulative set of signal labels that apply to the trigger pattern and the number of times they have been seen</li>
 * </ul>
 * </p>
 */
public class QueueAndTriggerFunction extends PublicFunction {
  private static final long serialVersionUID = 1L;

  public static final String FN_NAME = "queueAndTrigger";

  public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);

  // Resolved lazily from the XSD qualified name of the type
  private static Type<com.torneno.core.data.Record> LABEL_COUNT = null;
  /**
   * Both fields are set on the first eval. The public static helpers read them, so eval must have
   * run before those helpers are called directly.
   */
  private static Type<com.torneno.core.data.Record[]> LIST_OF_LABEL_COUNT = null;
  public static final String LABEL_COUNT_QNAME = "{http://www.appian.com/ae/types/2009}LabelCount";

  public static final String QUEUED_KEYWORD = "queued";
  public static final String INCOMING_KEYWORD = "incoming";
  public static final String EXPECTING_KEYWORD = "expecting";
  public static final String REQUIRED_COUNT_KEYWORD = "requiredCount";
  public static final String REQUIRED_KEYWORD = "required";
  public static final String RESET_ON_TRIGGER_KEYWORD = "resetOnTrigger";

  public static final String OUT_MAP_TRIGGERED = "triggered";
  public static final String OUT_MAP_QUEUED = "queued";
  /**
   * Key order must match the value array built in queueAndTrigger: triggered, then queued.
   */
  private static final KeysOptimized OUT_MAP_KEYS_TRIGGERED_QUEUED = KeysOptimized.of(
      new String[] { OUT_MAP_TRIGGERED, OUT_MAP_QUEUED });

  public static final Value TRUE = Type.BOOLEAN.valueOf(Constants.BOOLEAN_TRUE);
  public static final Value FALSE = Type.BOOLEAN.valueOf(Constants.BOOLEAN_FALSE);

  private static final boolean DEFAULT_RESET_ON_TRIGGER = false;

  /**
   * The order of this array fixes the argument positions, so reordering it changes what positional
   * calls mean.
   */
  private static final String KEYWORDS[] = { QUEUED_KEYWORD,
      INCOMING_KEYWORD, EXPECTING_KEYWORD, REQUIRED_COUNT_KEYWORD, REQUIRED_KEYWORD,
      RESET_ON_TRIGGER_KEYWORD };
  private static final List<String> LIST_OF_KEYWORDS = Collections.unmodifiableList(Arrays.asList(KEYWORDS));

  // positions of each keyword in the argument list
  private static final int QUEUED_POS = LIST_OF_KEYWORDS.indexOf(QUEUED_KEYWORD);
  private static final int INCOMING_POS = LIST_OF_KEYWORDS.indexOf(INCOMING_KEYWORD);
  private static final int EXPECTING_POS = LIST_OF_KEYWORDS.indexOf(EXPECTING_KEYWORD);
  private static final int REQUIRED_COUNT_POS = LIST_OF_KEYWORDS.indexOf(REQUIRED_COUNT_KEYWORD);
  private static final int REQUIRED_POS = LIST_OF_KEYWORDS.indexOf(REQUIRED_KEYWORD);
  private static final int RESET_ON_TRIGGER_POS = LIST_OF_KEYWORDS.indexOf(RESET_ON_TRIGGER_KEYWORD);
  /**
   * This is the maximum argument count, and it holds only while resetOnTrigger stays last in
   * KEYWORDS.
   */
  private static final int COUNT_OF_KEYWORDS = RESET_ON_TRIGGER_POS + 1;

  public QueueAndTriggerFunction() {
    setKeywords(KEYWORDS);
  }

  /**
   * A missing trailing argument and a null entry both become a null Value, so callers never
   * receive Java null.
   */
  private static Value valueAtIndex(Value []values, int index) {
    return (values.length > index) ? 
        (values[index] != null ? values[index] : Type.NULL.valueOf(null)) : 
        Type.NULL.valueOf(null);
  }

  @Override
  @SuppressFBWarnings(
      value = "ST_WRITE_TO_STATIC_FROM_INSTANCE_METHOD",
      justification = "Lazy idempotent initialization of type constant")
  public Value eval(EvalPath evalPath, Value[] values, AppianScriptContext context) throws ScriptException {
    // The first three arguments, queued, incoming and expecting, must be present.
    check(values, 3, COUNT_OF_KEYWORDS);
    Value queuedValue = valueAtIndex(values, QUEUED_POS);
    Value incomingValue = valueAtIndex(values, INCOMING_POS);
    Value expectingValue = valueAtIndex(values, EXPECTING_POS);
    Value requiredCountValue = valueAtIndex(values, REQUIRED_COUNT_POS);
    Value requiredValue = valueAtIndex(values, REQUIRED_POS);
    Value resetOnTriggerValue = valueAtIndex(values, RESET_ON_TRIGGER_POS);

    // Concurrent first calls may both resolve the type. Each gets the same result, so the race is
    // harmless.
    if (LABEL_COUNT == null)
      LABEL_COUNT = Type.getType(LABEL_COUNT_QNAME);
    if (LIST_OF_LABEL_COUNT == null)
      LIST_OF_LABEL_COUNT = LABEL_COUNT.listOf();

    // throw a contractual null pointer exception rather than receive a consequential
    // null pointer exception on .getLength()
    if (expectingValue.isNull()) {
      throw new NullPointerException("expectingValue cannot be null");
    }
    int expectingLength = expectingValue.getLength();
    if (expectingLength < 0) {
      throw new IllegalStateException("expectingLength cannot be less than zero");
    }
    // Both casts assume list-of-text storage; any other list type throws ClassCastException.
    String []expecting = (String[]) expectingValue.getValue();
    String []required = (String[]) requiredValue.getValue();

    String incoming = incomingValue.toString();

    // pick off the required count from the incoming values if available
    int requiredCount = -1;
    if (!requiredCountValue.isNull()) {
      // An explicit requiredCount of zero or more is used as given. A negative value falls through
      // to the defaults below, so a count of -1 with required {A, B} becomes 2.
      requiredCount = requiredCountValue.intValue();
    }
    // we figure out the minimum required requiredCount to trigger
    // 1) if requiredCount was set then we always use that number
    // 2) if requiredCount wasn't set and required was set, then the length of required is the required count 
    // 3) if neither requiredCountValue nor requiredValue were set then we're looking for all expecting signals
    if (requiredCount < 0) {
      if (required != null && required.length > 0) {
        requiredCount = required.length;
      } else {
        requiredCount = expectingLength;
      }
    }

    // queued may be a list of label counts, a list of strings or a single string;
    // any other non-null type is rejected
    com.torneno.core.data.Record []queuedStorageLabelCounts = null;
    Object queuedStorageValue = queuedValue.getValue();
    if (queuedStorageValue instanceof com.torneno.core.data.Record[]) {
      queuedStorageLabelCounts = (com.torneno.core.data.Record[])queuedStorageValue;
    } else if (queuedStorageValue instanceof String[]) {
      queuedStorageLabelCounts = labelCountsFromStrings((String[]) queuedStorageValue);
    } else if (queuedStorageValue instanceof String) {
      // A single text counts as one signal, so "A" becomes [{A, 1}].
      queuedStorageLabelCounts = labelCountsFromStrings(new String[]{ (String) queuedStorageValue });
    } else if (queuedStorageValue == null){
      queuedStorageLabelCounts = new com.torneno.core.data.Record[0];
    } else {
      throw new IllegalArgumentException("queued is an unexpected type [" + queuedValue.getType() + "]" +
          ", expecting [" + Type.LIST_OF_STRING.getTypeName() + "] or [" + LABEL_COUNT.getTypeName() + "]");
    }

    // otherwise, set it to default value (false)
    boolean resetOnTrigger = (resetOnTriggerValue != null) ? resetOnTriggerValue.booleanValue() : DEFAULT_RESET_ON_TRIGGER;

    return Type.MAP.valueOf(queueAndTrigger(queuedStorageLabelCounts, incoming, expecting, requiredCount, required, resetOnTrigger));
  }

  /**
   * Matching is exact and case-sensitive.
   */
  private static boolean validateIncoming(String incoming, String []expecting) {
    for (String expect : expecting) {
      if (expect.equals(incoming)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Example: queued {A:2}, incoming C, expecting [A, B, C], requiredCount 2 and no required list.
   * The map becomes {A:2, C:1}, found is 2, so the call triggers and leaves {A:1} queued.
   */
  public static ImmutableDictionary queueAndTrigger(com.torneno.core.data.Record []queuedStorageLabelCounts, String incoming,
      String []expecting, int requiredCount, String []required, boolean resetOnTrigger) 
  {
    Map<String, Integer> map = mapFromLabelCounts(queuedStorageLabelCounts);
    // if incoming label is in the expecting set, then we count it
    if (validateIncoming(incoming, expecting)) {
      applyDelta(map, incoming, 1);
    }

    int found = 0;
    List<String> foundLabel = new ArrayList<String>();
    boolean triggered = false;
    // check if expecting pattern is satisfied
    for (String expect : expecting) {
      // if the expecting entry is in the map, consider the overall pattern
      if (map.containsKey(expect)) {
        // With required set, only required labels raise found. Every present expected label still
        // goes into foundLabel, so a trigger consumes one of each, required or not.
        if (required != null) {
          // if required is set, then check if the so far found pattern element is in fact a required entry
          for (String checkRequired : required) {
            if (expect.equals(checkRequired)) {
              found++;
              break;
            }
          }
        } else {
          found++;
        }
        // found labels are a set designed to be reset only once we're triggered
        foundLabel.add(expect);
      }
    }
    // if the expecting patterns we look for is at least requiredCount, then output triggered pattern
    // and eliminate members of the trigger pattern that have already been used (the so-called "moderation")
    if (found >= requiredCount) {
      triggered = true;
      for (String removeOnTrigger : foundLabel) {
        applyDelta(map, removeOnTrigger, -1);
      }
    }

    // convert the map back to an array
    com.torneno.core.data.Record []labelCounts = labelCountsFromMap(map);

    // build the return dictionary
    Value triggeredValue = booleanValue(triggered);
    // if resetOnTrigger is set, then only dump once we're satisfied
    // otherwise we put out the new remainder
    Value queuedValue =
        LIST_OF_LABEL_COUNT.valueOf(triggered && resetOnTrigger ? null : labelCounts);

    return ImmutableDictionary.of(OUT_MAP_KEYS_TRIGGERED_QUEUED, new Value[] { triggeredValue, queuedValue });
  }

  public static Value booleanValue(boolean state) {
    return state ? TRUE : FALSE;
  }

  public static com.torneno.core.data.Record[] labelCountsFromStrings(String []source) {
    return labelCountsFromMap(mapFromStrings(source));
  }

  /**
   * The map iterates in TreeMap order, so the output list is sorted by label.
   */
  public static com.torneno.core.data.Record[] labelCountsFromMap(Map<String, Integer> map) {
    int size = map.size();
    com.torneno.core.data.Record []labelCounts = new com.torneno.core.data.Record[size];
    int cursor = 0;
    for (Map.Entry<String, Integer> entry : map.entrySet()) {
      labelCounts[cursor++] = new com.torneno.core.data.Record(LABEL_COUNT, new Object[] { entry.getKey(), entry.getValue() });
    }
    return labelCounts;
  }

  private static Map<String, Integer> newMap() {
    return new TreeMap<String, Integer>();
  }

  public static Map<String, Integer> mapFromStrings(String []source) {
    Map<String, Integer> map = newMap();
    if (source != null) {
      for (String label : source) {
        if (label != null) {
          applyDelta(map, label, 1);
        }
      }
    }
    return map;
  }

  /**
   * The count array must match the source length. A null label is skipped along with its count.
   */
  public static Map<String, Integer> mapFromStrings(String []source, int []count) {
    Map<String, Integer> map = newMap();
    if (source != null) {
      int length = source.length;
      if (length != count.length) {
        throw new IllegalArgumentException("Invalid count length [" + count.length + "], must match source length [" + source.length + "]");
      }

      for (int i = 0; i < length; i++) {
        String label = source[i];
        if (label != null) {
          applyDelta(map, label, count[i]);
        }
      }
    }
    return map;
  }

  public static Map<String, Integer> mapFromLabelCounts(com.torneno.core.data.Record []source)
  {
    Map<String, Integer> map = newMap();
    Integer count;
    if (source != null) {
      for (com.torneno.core.data.Record labelCount : source) {
        if (labelCount != null) {
          // Field 0 is the label and field 1 the count. A null count adds nothing, and duplicate
          // labels are summed.
          count = (Integer) labelCount.getAtIndex(1);
          applyDelta(map, (String) labelCount.getAtIndex(0),
              (count != null) ? count.intValue() : 0);
        }
      }
    }
    return map;
  }

  /**
   * A count is never stored at zero or below, because a label that drops to 0 or less is removed.
   * The method returns the new total for an existing label, otherwise the delta: {A:1} with -1
   * removes A and returns 0.
   */
  private static int applyDelta(Map<String, Integer> map, String label, int count)
  {
    Integer existing = map.get(label);
    if (existing != null) {
      int afterIncrement = existing.intValue() + count;
      if (afterIncrement <= 0) {
        map.remove(label);
      } else {
        map.put(label, Integer.valueOf(afterIncrement));
      }
      return afterIncrement;
    } else if (count > 0) {
      // a non-positive delta on a missing label is not stored
      map.put(label, Integer.valueOf(count));
    }

    return count;
  }

  @Override
  public ResourceBoundCategory getResourceBoundCategory() {
    return ResourceBoundCategory.NON_IO_BOUND;
  }
}
