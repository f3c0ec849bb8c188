package com.torneno.core.expr.fn.text;

import com.torneno.core.Structure;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.bind.StructureBindings;
import com.torneno.core.expr.fn.PublicSignature;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.structure.StructureType;
import com.torneno.core.util.PortableStrings;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Build key value pairs based on inputs.
 */
public class KeyVal extends PublicSignature {

  public static final String FN_NAME = "keyval";
  public static final String NOT_FOUND = "";
  public static final boolean INPUT_IS_LIST = true;
  public static final Type INPUT_TYPE = INPUT_IS_LIST ? Type.LIST_OF_STRING : Type.STRING;

  public KeyVal() {
    super(Type.LIST_OF_STRING, new Type[]{INPUT_TYPE, Type.LIST_OF_STRING, Type.LIST_OF_STRING, Type.LIST_OF_STRING},
        new boolean[]{true, true, true, true});
    // An empty delimiter means a value ends at the first control character, or at the end of the
    // text.
    setDefaultParameters(null, null, Type.STRING.valueOf(Key.EQUALS), Type.STRING.valueOf(NOT_FOUND));//default "=" separator and empty delimiter
  }

  @Override
  protected Value op(boolean[] scalar, Value[] params, AppianScriptContext context) {
    Object in = params[0].getValue();
    String text;
    if (in instanceof String[]) {//it is possible for the caller to pass a scalar when a list is requested.
      String[] a = (String[])in;
      // Only the first element of a list is searched. An empty list searches "", so every key
      // yields "".
      text = a.length > 0 ? a[0] : NOT_FOUND;
    } else {
      text = (String)in;
    }
    String[] keys = (String[]) params[1].getValue();
    String[] separators = (String[]) params[2].getValue();
    String[] delimiters = (String[]) params[3].getValue();
    return Type.LIST_OF_STRING.valueOf(keyval(text, keys, separators, delimiters));
  }

  /**
   * Get parallel lists of keys, separators and delimiters and perform an indexOf on the key to locate the start of the possible value, then
   * do an indexOf on the separator after the key, then use the delimiter to find the end of the value
   */

  public static String []keyval(String text, String []keys, String[] separators, String[] delimiters){
    // No keys yields a single empty string, not an empty array.
    if (keys.length == 0) {//nothing to do
      return new String[]{""};
    }
    //define default value so loops below are simpler
    if (separators == null || separators.length <= 0) {
      separators = new String[]{null};
    } else {//remove all empty separators
      List<String> ss = new ArrayList<>();
      for (String s : separators) {
        if (s != null && s.length() > 0) {
          ss.add(s);
        }
      }
      if (ss.size() == 0) {
        ss.add(null);
      }
      separators = ss.toArray(new String[ss.size()]);
    }

    // Same normalisation as for separators. A lone null delimiter makes each value end at the
    // first control character.
    if (delimiters == null || delimiters.length <= 0) {
      delimiters = new String[]{null};
    } else {
      List<String> ds = new ArrayList<>();
      for (String d : delimiters) {
        if (d != null && d.length() > 0) {
          ds.add(d);
        }
      }
      if (ds.size() == 0) {
        ds.add(null);
      }
      delimiters = ds.toArray(new String[ds.size()]);
    }


    List<String> values = new ArrayList<>();

    //loop over keys
    for (int i=0; i < keys.length; i++) {
      String key = keys[i];
      // Skipped keys add no entry, so the result holds one value per non-empty key, and later
      // values shift left relative to the keys list.
      if (PortableStrings.isNullOrEmpty(key)) continue;//skip empty entries, otherwise would find anywhere.

      // The key is a plain substring search that stops at the first hit. In "a=1\nb=2", key "a"
      // gives keyIndex 0, "=" is found at 1, the value starts at 2 and ends at the '\n' at 3,
      // yielding "1".
      int keyIndex = text.indexOf(key);//find first occurrence of key in text.

      if (key.length() > 0 && keyIndex >= 0) {
        if (separators == null || separators.length <= 0) {
          // use default
          values.add("");
          continue;
        }
        // Shorter lists are cycled, and the index counts skipped keys too. With three keys and
        // separators ["=", ":"], the keys use "=", ":", "=".
        String separator = separators[i%separators.length];
        String delimiter = delimiters[i%delimiters.length];//find specific lengths, modulus allows for variable length arrays

        //find first occurrence of separator after the key
        int separatorIndex = -1;
        int delimiterIndex = -1;

        if (separator != null && separator.length() > 0) {
          separatorIndex = text.indexOf(separator, keyIndex+key.length());
        } else {
          // Raised only when a key is actually found and no usable separator was given. Keys that
          // are not found never reach this.
          throw new IllegalArgumentException("Invalid Argument: Must have non empty separator");
        }
        if (separatorIndex >= 0){
          // adjust start index after separator
          int startIndex = separatorIndex + separator.length();
          if (delimiter != null && delimiter.length() > 0) {
            //find the next occurrence of delimiter
            delimiterIndex = text.indexOf(delimiter, startIndex);
          } else {//use first control character, such as end of line
            int last = text.length();
            for (int k = startIndex; k < last; k++) {
              char ch = text.charAt(k);
              // Matches U+0000 to U+001F, which includes tab, LF and CR.
              if (ch < ' ') {
                delimiterIndex = k;
                break;
              }
            }
          }//find end of value that starts with startIndex
          // With no delimiter found, the value runs to the end of the text.
          if (delimiterIndex < 0) delimiterIndex = text.length();
          // using newly found delimiters, extract the value from the text at the key
          String value = text.substring(startIndex, delimiterIndex);
          // return an array of string values
          values.add(value);
        } else {
          // The key was found but no separator follows it anywhere later in the text.
          values.add("");
        }

      } else {
        values.add("");
      }
    }

    return values.toArray(new String[values.size()]);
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
