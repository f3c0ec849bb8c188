package com.torneno.core.expr.fn.text;

import com.torneno.core.Structure;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.bind.StructureBindings;
import com.torneno.core.expr.fn.Signature;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.structure.StructureType;

import java.util.ArrayList;
import java.util.List;

public class Extract extends Signature {

  public static final String DEFAULT_START_DELIMITER = "[";
  public static final String DEFAULT_END_DELIMITER = "]";

  /**
   * All three inputs are declared as lists. op uses only the first item of each, and an empty list
   * counts as "".
   */
  public static final boolean INPUT_IS_LIST = true;
  public static final Type INPUT_TYPE = INPUT_IS_LIST ? Type.LIST_OF_STRING : Type.STRING;

  public Extract() {
    super(Type.LIST_OF_STRING, new Type[] { INPUT_TYPE, INPUT_TYPE, INPUT_TYPE }, new boolean[] { INPUT_IS_LIST, INPUT_IS_LIST, INPUT_IS_LIST });
    // Both delimiters default to the empty string, which extractBBC replaces with its own
    // defaults.
    setDefaultParameters(null, Type.STRING.valueOf(""), Type.STRING.valueOf(""));
  }

  @Override
  protected Value op(boolean[] scalar, Value[] params, AppianScriptContext context) {
    String text;
    String startDelimiter;
    String endDelimiter;

    Object input = params[0].getValue();
    if (input instanceof String[]) {
      String[] inputArray = (String[]) input;
      text = (inputArray.length > 0) ? inputArray[0] : "";
    } else {
      text = (String) input;
    }

    input = params[1].getValue();
    if (input instanceof String[]) {
      String[] inputArray = (String[]) input;
      startDelimiter = (inputArray.length > 0) ? inputArray[0] : "";
    } else {
      startDelimiter = (String) input;
    }

    input = params[2].getValue();
    if (input instanceof String[]) {
      String[] inputArray = (String[]) input;
      endDelimiter = (inputArray.length > 0) ? inputArray[0] : "";
    } else {
      endDelimiter = (String) input;
    }

    return Type.LIST_OF_STRING.valueOf(extract(text, startDelimiter, endDelimiter));
  }

  /**
   * Return a String[] of strings contained between the default delimiters "[" and "]". For example,
   * <dir>
   * 123[xyz]pqr[abc]09876
   * </dir>
   * returns: { "xyz", "abc" }
   *
   * @param text - the input string to extract the strings from
   * @return - the list of extracted strings
   */
  public static String[] extract(String text) {
    return extract(text, DEFAULT_START_DELIMITER, DEFAULT_END_DELIMITER);
  }

  /**
   * Returns every match position from startIndex on. Overlapping matches are included because the
   * search resumes one character past each hit: "aa" in "aaa" gives 0 and 1. Callers here always
   * pass a non-empty searchString.
   */
  public static List<Integer> stringSearch(String text, String searchString, int startIndex) {
    List<Integer> list = new ArrayList<Integer>();
    int index = startIndex;
    while (index > -1) {
      index = text.indexOf(searchString, index);
      if (index > -1) {
        list.add(index++);
      }
    }
    return list;
  }

  private static String[] extractBBC(String text, String startDelimiter, String endDelimiter) {
    // An empty start delimiter falls back to "[" and "]". A given start with an empty end uses the
    // start delimiter for both.
    if (startDelimiter == null || startDelimiter.length() == 0) {
      startDelimiter = DEFAULT_START_DELIMITER;
      if (endDelimiter == null || endDelimiter.length() == 0) {
        endDelimiter = DEFAULT_END_DELIMITER;
      }
    } else {
      if (endDelimiter == null || endDelimiter.length() == 0) {
        endDelimiter = startDelimiter;
      }
    }

    // Positions are found in the HTML-decoded text, so entities such as &lt; match as their
    // characters and newlines are gone.
    text = FromHtmlUniform.fromhtml(text);
    List<Integer> startPositions;
    List<Integer> endPositions;

    // Logic to look at start and end positions of delimiters
    if (startDelimiter.equals(endDelimiter)) {
      startPositions = new ArrayList<Integer>();
      endPositions = new ArrayList<Integer>();
      boolean start = true;
      int index = 0;
      while (index > -1) {
        index = text.indexOf(startDelimiter, index);
        if (index > -1) {
          if (start) {
            startPositions.add(index++);
          } else {
            endPositions.add(index++);
          }
          start = !start;
        }
      }
    } else {
      startPositions = stringSearch(text, startDelimiter, 0);
      if (!startPositions.isEmpty()) {
        // End delimiters are only searched from the first start onward.
        endPositions = stringSearch(text, endDelimiter, startPositions.get(0));
      } else {
        endPositions = new ArrayList<Integer>();
      }
    }

    // Determine the indexes to extract beginning from the earliest one
    int numberStarts = startPositions.size();
    int numberEnds = endPositions.size();
    List<Integer> positionsToUse = new ArrayList<Integer>();

    // Each start is matched to the first end after it, and the scan stops at the first start with
    // no later end. For "123[xyz]pqr[abc]09876" the starts are 3 and 11 and the ends 7 and 15,
    // giving end indexes 0 and 1.
    for (int i = 0; i < numberStarts; i++) {
      int startIndex = startPositions.get(i);
      boolean validExtract = false;
      for (int j = 0; validExtract == false && j < numberEnds; j++) {
        int endIndex = endPositions.get(j);
        if (startIndex < endIndex) {
          positionsToUse.add(j);
          validExtract = true;
        }
      }

      if (!validExtract) {
        i = numberStarts;
      }
    }

    // Indexes at which to begin and end string extractions
    int numberPositions = positionsToUse.size();
    String[] extractedStrings = new String[positionsToUse.size()];
    int startLength = startDelimiter.length();
    for (int i = 0; i < numberPositions; i++) {
      int position = positionsToUse.get(i);
      int left = startPositions.get(i) + startLength;
      int right = endPositions.get(position);
      extractedStrings[i] = text.substring(left, right);
    }

    return extractedStrings;
  }

  /**
   * Return a String[] of strings contained within the start and end delimiters. For example,
   * <dir>
   * 123<xx>xyz</xx><xx>abc</xx>09876
   * </dir>
   * with startDelimiter <xx> and endDelimiter </xx>
   * returns: { "xyz", "abc" }
   *
   * @param text - the text to extract strings from
   * @param startDelimiter - the start delimiter
   * @param endDelimiter - the end delimiter
   * @return - the list of extracted strings found between start and end delimiters
   */
  public static String[] extract(String text, String startDelimiter, String endDelimiter) {
    String[] extractedValues = extractBBC(text, startDelimiter, endDelimiter);
    return extractedValues;
  }

  @Override
  public Structure analyze(StructureBindings bindings, String[] keywords, Structure... body) {
    return new StructureType(Type.LIST_OF_STRING);
  }
}
