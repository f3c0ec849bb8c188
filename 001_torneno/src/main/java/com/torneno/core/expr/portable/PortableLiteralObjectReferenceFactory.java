package com.torneno.core.expr.portable;

import com.torneno.common.monitoring.LiteralObjectReferenceCounter;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.TokenCollection;
import com.torneno.core.expr.TokenText;
import com.torneno.core.expr.tree.LiteralObjectReference;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Creates literal object references, such as recordType!{uuid}Case.fields.{uuid}status, from
 * their stored form or from the Id written in an expression.
 * <p>
 * The key of such an Id is a list of segments separated by periods. A segment that names an object
 * starts with its uuid in braces, followed by the name, as in {uuid}Case; a period inside a name
 * is doubled, and a uuid in braces never splits.
 */
public interface PortableLiteralObjectReferenceFactory {

  LiteralObjectReference createReferenceFromStoredForm(TokenText source, String storedForm,
      LiteralObjectReferenceCounter counter);

  Map<String, LiteralObjectReference> createStoredFormToReferenceMapForExpressionTransformation(
      TokenCollection tokenCollection, LiteralObjectReferenceCounter counter);

  /**
   * @return null when the id is no literal object reference, or cannot be resolved
   */
  LiteralObjectReference createReferenceFromId(TokenText source, Id id, LiteralObjectReferenceCounter counter);

  Map<Id, LiteralObjectReference> createIdToReferenceMapForExpressionTransformation(
      TokenCollection tokenCollection, LiteralObjectReferenceCounter counter);

  /**
   * Splits a key such as "{u1}Case.fields.{f1}status" into its segments: "{u1}Case", "fields",
   * "{f1}status". A doubled period belongs to a name and does not split; with unescapeNames it
   * comes out as a single period, otherwise as written.
   */
  static String[] parseLiteralObjectReferenceIntoSegments(String key, boolean unescapeNames) {
    List<String> segments = new ArrayList<>();
    StringBuilder segment = new StringBuilder();
    boolean inBraces = false;
    int length = key.length();
    for (int i = 0; i < length; i++) {
      char c = key.charAt(i);
      if (inBraces) {
        inBraces = c != '}';
        segment.append(c);
      } else if (c == '{') {
        inBraces = true;
        segment.append(c);
      } else if (c == '.') {
        if (i + 1 < length && key.charAt(i + 1) == '.') {
          segment.append(unescapeNames ? "." : "..");
          i++;
        } else {
          segments.add(segment.toString());
          segment.setLength(0);
        }
      } else {
        segment.append(c);
      }
    }
    segments.add(segment.toString());
    return segments.toArray(new String[0]);
  }

  /**
   * The uuid in braces at the start of a segment: "u1" for "{u1}Case". Null for a segment that
   * does not start with a uuid in braces, such as "fields".
   */
  static String getUuidFromSegment(String segment) {
    if (segment == null || !segment.startsWith("{")) {
      return null;
    }
    int end = segment.indexOf('}');
    return end < 0 ? null : segment.substring(1, end);
  }
}
