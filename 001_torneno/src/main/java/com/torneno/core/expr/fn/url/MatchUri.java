/*
 * Evaluates a script function that matches a path against URI templates. The first argument's
 * string segments are joined into a slash-prefixed path. The template lists in every later
 * argument are flattened into one ordered list. The variables captured by the first template that
 * both parses and matches are returned as a map value. If no template matches, the result is a
 * typed null map rather than an empty one.
 */
package com.torneno.core.expr.fn.url;

import com.appian.uri.UriParseException;
import com.appian.uri.UriTemplateFactory;
import com.appian.uri.UriTemplateFactoryImpl;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MatchUri extends PublicFunction {
  public static final String FN_NAME = "matchUri_appian_internal";
  private static final UriTemplateFactory uriTemplateFactory = new UriTemplateFactoryImpl();
  
  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
    check(value, 2);
    final Value<String[]> pathSegmentsValue = Type.LIST_OF_STRING.cast(value[0], context);
    // Each segment gets a leading slash, so ["users", "42"] becomes "/users/42"; an empty segment
    // array gives an empty path.
    final String path = pathFromSegments(pathSegmentsValue.getValue());
    final List<String> uriTemplateList = getUriTemplatesAsOneList(value, context);
  
    return toMapOfValues(match(path, uriTemplateList));
  }

  /**
   * Combines the list of lists of strings in the array Value[] into a single List<String>
   */
  private List<String> getUriTemplatesAsOneList(Value[] value, AppianScriptContext context) {
    // Two passes are used: the first sums the template counts so the list in the second pass is
    // allocated once at its final size. Argument order and template order within each argument are
    // both kept, which decides which template wins in match.
    final String[][] combinedUriTemplates = new String[value.length - 1][];
    int totalLength = 0; 
    for (int i = 1; i < value.length; i++) {
      String[] uriTemplates = Type.LIST_OF_STRING.cast(value[i], context).getValue();
      combinedUriTemplates[i-1] =uriTemplates;
      totalLength += uriTemplates.length;
    }
    
    final List<String> uriTemplateList = new ArrayList<String>(totalLength);
    for (String[] uriTemplates : combinedUriTemplates ) {
      for (String uriTemplate : uriTemplates ) {
        uriTemplateList.add(uriTemplate);
      }
    }
    return uriTemplateList;
  }
  
  
  /**
   * Given a list of one or more uriTemplates finds the first match of a path against the template.
   * @return a map of template variables and values, or null if none of the templates match 
   */
  public Map<String, Object> match(String path, List<String> uriTemplates) {
    for (String uriTemplate : uriTemplates) {
      try {
        // A fresh template is built on every call; a null result from match means that template
        // does not fit the path, so the loop moves on.
        Map<String, Object> match = uriTemplateFactory.build(uriTemplate).match(path);
        if (match != null) {
          return match;
        }
      } catch (UriParseException e) { // swallow and try the next template
      }
    }
    // Reached when no template parses and matches.
    return null;
  }

  private String pathFromSegments(String segements[]) {
    final StringBuilder sb = new StringBuilder();
    for (String segement : segements) {
      sb.append("/");
      sb.append(segement);
    }
    return sb.toString();
  }
  
  /**
   * Converts the map into a map of values
   */
  private Value<ImmutableDictionary> toMapOfValues(Map<String, Object> map) {
    // No match yields the map type's null value, so callers can tell "no template matched" apart
    // from a match that captured no variables.
    if (map == null) {
      return Type.MAP.nullValue();
    }
    int size = map.size();
    String[] keys = new String[size];
    Value[] values = new Value[size];
    int i =0;
    for (Map.Entry<String, Object> entry : map.entrySet()) {
      keys[i] =  entry.getKey();
      Object value = entry.getValue();
      // A list-valued variable becomes a list of strings; null elements turn into empty strings,
      // so [a, null] becomes ["a", ""].
      if (value instanceof List) {
        List list = (List)value;
        String[] listAsStrings = new String[list.size()];
        int j = 0;
        
        for (Object o : list) {
          listAsStrings[j++] = o == null ? "" : o.toString();
        }
        values[i] = Type.LIST_OF_STRING.valueOf(listAsStrings);
      } else {
        // Scalar values are stringified the same way, with null mapped to an empty string.
        values[i] = Type.STRING.valueOf(value == null ? "" : value.toString());
      }
      i++;
      
    }
    // Keys and values sit in parallel arrays filled in the map's entry iteration order, so index i
    // of each belongs to the same variable.
    final ImmutableDictionary immutableDictionary = new ImmutableDictionary(keys, values);
    return Type.MAP.valueOf(immutableDictionary);
  }
}
