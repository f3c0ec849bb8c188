/*
 * Builds display text for a field-addressable object from a mask in which quoted names stand for
 * field values and square brackets mark optional sections. mask walks the mask once and copies
 * literal characters. Each 'name' is replaced with the field's session-formatted value, and a
 * bracketed section is emitted only if every field it quotes is present and differs from its
 * datatype default.
 */
package com.torneno.core.type.string;

import com.torneno.core.data.FieldAddressable;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

class CastFieldAddressableMask
{
  /**
   * Evaluate mask of object
   * @param from
   * @param beanValue
   * @param typeOf
   * @param session
   * @param mask
   * @return String with mask applied
   * @throws InvalidTypeException
   */
  public static String mask(Type from, FieldAddressable beanValue, Type typeOf,
      Session session, String mask)
      throws InvalidTypeException {
    StringBuilder sb = new StringBuilder();
    int length = mask.length();
    for (int i = 0; i < length; i++) {
      char ch = mask.charAt(i);
      // Optional section, collected into optional and appended only if found stays true; e.g. the
      // mask 'a'[ ('b')] with a = X gives "X (Y)" when b is Y, but just "X" when b is null or its
      // default.
      if (ch == '[') {
        StringBuilder optional = new StringBuilder();
        boolean found = true;
        // An unmatched '[' is not copied, and the rest of the mask is handled normally.
        int endBracket = mask.indexOf(']', i + 1);
        if (endBracket >= 0) {
          int beginQuote = mask.indexOf('\'', i + 1);
          while ((beginQuote >= 0) && (beginQuote < endBracket)) {
            int endQuote = mask.indexOf('\'', beginQuote + 1);
            if ((endQuote < 0) || (endQuote >= endBracket))
              break;
            String fieldName = mask.substring(beginQuote + 1, endQuote);
            Value fieldValue = beanValue.getValue(fieldName);
            // The default is built through the field's own type so that equals compares like with
            // like.
            Value defaultValue = fieldValue == null ? null : fieldValue.getType().valueOf(fieldValue.getType().getDatatype().getDefault().getValue());
            /*
             * Bail out if:
             * value is null
             * - or -
             * value matches default datatype instance
             */
            if (fieldValue == null || fieldValue.equals(defaultValue)) {
              // One missing or default field discards the whole section.
              found = false;
              break;
            }
            // Literal text before the first quoted field; later passes set i to the next quote, so
            // this appends only once per section.
            if (beginQuote > (i + 1))
              optional.append(mask.substring(i + 1, beginQuote));
            optional.append(fieldValue.toString(session));
            beginQuote = mask.indexOf('\'', endQuote + 1);
            // Text between this field and the next quoted one is kept; after the last field, the
            // text up to the closing bracket is kept.
            if ((beginQuote >= 0) && (beginQuote < endBracket)) {
              i = beginQuote;
              optional.append(mask.substring(endQuote + 1, beginQuote));
            }
            else {
              beginQuote = -1;
              optional.append(mask.substring(endQuote + 1, endBracket));
            }
          }
          if (found)
            sb.append(optional);
          // Moves past the bracket whether or not the section was emitted.
          i = endBracket;
        }
      }
      else if (ch == '\'') {
        // A lone quote with no closing partner is copied as a literal character.
        int endQuote = mask.indexOf('\'', i + 1);
        if (endQuote >= 0) {
          //preserve field name capitalization
          String fieldName = mask.substring(i + 1, endQuote);
          // Outside brackets, a null field contributes nothing, but a default value is still
          // printed.
          Value fieldValue = beanValue.getValue(fieldName);
          if (fieldValue != null)
            sb.append(fieldValue.toString(session));
          i = endQuote;
        }
        else
          sb.append(ch);
      }
      else
        sb.append(ch);
    }
    return sb.toString();
  }
}
