package com.torneno.core.expr.fn.text;

import com.torneno.core.Structure;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.bind.StructureBindings;
import com.torneno.core.expr.fn.PublicSignature;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.tree.MemoryWeightTracker;
import com.torneno.core.structure.StructureType;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Extract returns strings embedded in the input text <br>
 * The start (stop) strings are strings that delineate the beginning (ending) of an embedded string. Note that the closing
 * delimiter will be ignored unless it follows an opening delimiter
 */
public class Extract extends PublicSignature {
  public static final String FN_NAME = "extract";
  public static final String DEFAULT_START_DELIMITER = "[";
  public static final String DEFAULT_END_DELIMITER = "]";

  public static final boolean INPUT_IS_LIST = true;
  public static final Type INPUT_TYPE = Type.LIST_OF_STRING;

  /**
   * All three parameters take lists. The delimiters default to "", which extractBBC replaces with
   * the bracket defaults.
   */
  public Extract() {
    super(Type.LIST_OF_STRING,
        new Type[] {INPUT_TYPE, INPUT_TYPE, INPUT_TYPE},
        new boolean[] {INPUT_IS_LIST, INPUT_IS_LIST, INPUT_IS_LIST});
    setDefaultParameters(null, Type.STRING.valueOf(""), Type.STRING.valueOf(""));
  }

  @Override
  protected Value op(boolean[] scalar,
                     Value[] params,
                     AppianScriptContext context) {
    Object input;
    String text;
    String startDelimiter;
    String endDelimiter;
    input = params[0].getValue();
    // Only the first element of a list is used; an empty list counts as "".
    if (input instanceof String[]) {
      String[] list = (String[]) input;
      text = (list.length > 0) ? list[0] : "";
    } else {
      text = (String) input;
    }
    input = params[1].getValue();
    if (input instanceof String[]) {
      String[] list = (String[]) input;
      startDelimiter = (list.length > 0) ? list[0] : "";
    } else {
      startDelimiter = (String) input;
    }
    input = params[2].getValue();
    if (input instanceof String[]) {
      String[] list = (String[]) input;
      endDelimiter = (list.length > 0) ? list[0] : "";
    } else {
      endDelimiter = (String) input;
    }

    return Type.LIST_OF_STRING.valueOf(extract(text, startDelimiter, endDelimiter, context));
  }

  /**
   * Returns every index of searchTarget at or after startFrom, in ascending order. The search
   * resumes one past each hit, so overlaps count: "aaa" searched for "aa" gives [0, 1].
   */
  public static List<Integer> stringSearch(String s, String searchTarget, int startFrom) {
    List<Integer> returnArray = new ArrayList<Integer>();
    int i = startFrom;
    while (i > -1) {
      i = s.indexOf(searchTarget, i);
      if (i > -1) {
        returnArray.add(i++);
      }
    }
    return returnArray;
  }

  private static String[] extractBBC(String chunk, String startDelimiter, String endDelimiter,
      AppianScriptContext context) {
    // With no start delimiter, "[" is used, and "]" too unless an end delimiter was given. With
    // only a start delimiter, it also serves as the end.
    if (startDelimiter == null || startDelimiter.length() == 0) {
      startDelimiter = DEFAULT_START_DELIMITER;
      if (endDelimiter == null || endDelimiter.length() == 0) {
        endDelimiter = DEFAULT_END_DELIMITER;
      }
    } else if (endDelimiter == null || endDelimiter.length() == 0) {
      endDelimiter = startDelimiter;
    }
    // convert HTML markup to plain text
    chunk = FromHtmlUniform.fromhtml(chunk);

    List<Integer> startPositions;
    List<Integer> endPositions;

    // Example: "|a|b|" with "|" gives starts [0, 4] and ends [2], so only "a" is extracted.
    if (startDelimiter.equals(endDelimiter)) {
      // if start and end tokens are same, occurrences alternate between start and end
      boolean next_is_start = true;
      int i = 0;
      startPositions = new ArrayList<Integer>();
      endPositions = new ArrayList<Integer>();
      while (i > -1) {
        i = chunk.indexOf(startDelimiter, i);
        if (i > -1) {
          if (next_is_start) {
            startPositions.add(i++);
          } else {
            endPositions.add(i++);
          }
          next_is_start = !next_is_start;
        }
      }
    } else { // start delimiter is different from end delimiter
      startPositions = stringSearch(chunk, startDelimiter, 0);
      if (!startPositions.isEmpty()) {
        // Ends are searched only from the first start, so a closing delimiter before any opening
        // one is ignored.
        endPositions = stringSearch(chunk, endDelimiter, startPositions.get(0));
      } else {
        endPositions = new ArrayList<Integer>();
      }
    }

    int numberStarts = startPositions.size();
    int numberEnds = endPositions.size();
    List<Integer> positionsToUse = new ArrayList<Integer>();

    // Drives through the start delimiters in order. For each start delimiter, finds the first end delimiter that follows the start delimiter
    // positionsToUse records the 0-based index of that end delimiter in endPositions
    outer:
    for (int i = 0; i < numberStarts;) {
      // Both lists are ascending, so once a start has no later end, no later start can have one
      // either; that is why the loop breaks instead of continuing.
      int candidateStart = startPositions.get(i);
      for (int j = 0; j < numberEnds; j++) { // step through candidate endPositions
        int candidateEnd = endPositions.get(j);
        if (candidateStart < candidateEnd) {
          positionsToUse.add(j);
          i++;
          continue outer; // go to next start delimiter
        }
      } // j loop -- no end delimiter follows this start delimiter
      break; // nothing more can be paired up
    } // i loop

    int numberPositions = positionsToUse.size();
    String[] extractedStrings = new String[positionsToUse.size()];
    int j;
    int k;
    int end;
    int position;
    int startLength = startDelimiter.length();
    // Each extracted substring is charged to the top-level context's tracker; the finally block
    // pops it even if a substring or charge throws.
    MemoryWeightTracker memoryWeightTracker = new MemoryWeightTracker(
        context.getAppianTopParent(), null);
    try {
      // Example: "x[a]y[b]" gives starts [1, 5], ends [3, 7] and pairs [0, 1], yielding "a" and
      // "b".
      for (k = 0; k < numberPositions; k++) {
        position = positionsToUse.get(k);
        j = startPositions.get(k) + startLength;

        end = endPositions.get(position);
        extractedStrings[k] = chunk.substring(j, end);
        memoryWeightTracker.add(Type.STRING.getStorage().getMemoryWeight(extractedStrings[k]));
      }
    } finally {
      memoryWeightTracker.pop();
    }
    return extractedStrings;
  }

  public static String[] extract(String text,
                                 String startDelimiter,
                                 String endDelimiter,
                                 AppianScriptContext context) {
    return extractBBC(text, startDelimiter, endDelimiter, context);
  }

  @Override
  public Structure analyze(StructureBindings bindings, String[] keywords, Structure... body) {
    return new StructureType(Type.LIST_OF_STRING);
  }

  @Override
  public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
    return EvaluationEnvironmentType.SUPPORTED_EVERYWHERE;
  }
}
