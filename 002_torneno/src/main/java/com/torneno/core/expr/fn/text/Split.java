/*
 * Splits a text into a list of strings wherever any of several delimiters occurs. split first
 * records where each delimiter match starts and which characters it covers, then cuts the text
 * between consecutive start positions, skipping the covered characters. analyze always reports a
 * list of strings.
 */
package com.torneno.core.expr.fn.text;

import com.torneno.core.Constants;
import com.torneno.core.Structure;
import com.torneno.core.expr.bind.StructureBindings;
import com.torneno.core.expr.fn.PublicSignature;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.structure.StructureType;

import java.util.ArrayList;
import java.util.Set;
import java.util.TreeSet;

public class Split extends PublicSignature implements Constants {

  public Split() {
    super(Type.LIST_OF_STRING, new Type[] {Type.STRING, Type.LIST_OF_STRING}, new boolean[] {false, true});
  }

  @Override
  protected Value op(boolean[] scalar, Value[] params) {
    return split(params);
  }

  public static Value split(Value[] params) {
    String text = (String) params[0].getValue();

    Value delimiterValue = params[1];
    String[] delimiter = (String[]) delimiterValue.getValue();

    // An empty delimiter would match at every position, so it is rejected with
    // IllegalArgumentException.
    for (int i = 0; i < delimiter.length; i++) {
      if (delimiter[i].length() == 0) {
        throw new IllegalArgumentException("Delimiter cannot be blank");
      }
    }

    if (text.length() == 0) {
      return Type.LIST_OF_STRING.valueOf(new String[] {""});
    }

    // Mark where to split the text and whether the text starts with the delimiter
    boolean[] mask = new boolean[text.length()];
    // The sorted set holds every delimiter match start plus 0 and the text length, so consecutive
    // entries bound one piece each.
    Set<Integer> delimiterIndices = new TreeSet<Integer>();
    boolean delimiterAtZero = false;
    delimiterIndices.add(0);

    // Look for the places where the text can be split
    for (int i = 0; i < delimiter.length; i++) {
      String delimit = delimiter[i];
      int length = delimit.length();
      int index = 0;

      while (index > -1) {
        index = text.indexOf(delimit, index);

        if (index > -1) {
          if (index == 0) {
            delimiterAtZero = true;
          }

          delimiterIndices.add(index);
          int cutoff = length + index;

          for (int j = index; j < cutoff; j++) {
            mask[j] = true;
          }

          // Searching resumes after the match, so one delimiter never overlaps itself; matches of
          // different delimiters may overlap.
          index += length;
        }
      }
    }

    delimiterIndices.add(text.length());
    ArrayList<Integer> indexList = new ArrayList<Integer>(delimiterIndices);
    int listLength = indexList.size() - 1;

    String[] split;

    // When the text starts with a delimiter, the first slot is an empty string and results are
    // stored one slot later.
    if (delimiterAtZero) {
      split = new String[listLength + 1];
      split[0] = "";
    }
    else {
      split = new String[listLength];
    }

    // For "a,,b" with ",": indices 0,1,2,4 give "a", then "" (start skips to 2), then "b". A
    // leading delimiter makes 0 both a boundary and a match, so the extra first slot supplies the
    // empty piece.
    for (int i = 0; i < listLength; i++) {
      int start = indexList.get(i);
      int next = indexList.get(i + 1);

      // Go past any delimiter
      for (; (start < next) && mask[start]; start++) {

      }

      if (delimiterAtZero) {
        split[i + 1] = text.substring(start, next);
      }
      else {
        split[i] = text.substring(start, next);
      }
    }

    return Type.LIST_OF_STRING.valueOf(split);
  }
  
  @Override
  public Structure analyze(StructureBindings bindings, String[] keywords, final Structure... body) {
    return new StructureType(Type.LIST_OF_STRING);
  }
}
