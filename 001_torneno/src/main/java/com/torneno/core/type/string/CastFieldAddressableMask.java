package com.torneno.core.type.string;

import com.torneno.core.data.FieldAddressable;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

/**
 * Applies a text mask to a field-addressable value. Quoted names are replaced by field values, a
 * bracketed group is output only when all its fields are set, and other characters are copied as
 * is.
 */
final class CastFieldAddressableMask {
    
    private CastFieldAddressableMask() {
        // Defeat instantiation
    }

    /**
     * For example, mask "'a' - 'b'" with a=1 and b=2 gives "1 - 2". Mask "['a'-]" gives "1-", or
     * nothing when a is null or equals the default.
     */
    public static String mask(Type from, FieldAddressable value, Type typeOf, Session session, String mask) throws InvalidTypeException {
        StringBuilder sb = new StringBuilder();
        for (int i = 0, n = mask.length(); i < n; ++i) {
            char ch = mask.charAt(i);
            if (ch == '[') {

                // an opening bracket marks the beginning of an optional piece of the mask.
                // if all the values inside the opt portion are not null, all of the literal
                // text, property names, and their associated values will be output to the
                // final result
                StringBuilder optional = new StringBuilder();
                boolean found = true;
                int endBracket = mask.indexOf(']', i+1);
                // An opening bracket without a closing bracket is dropped, and scanning continues
                // with the next character.
                if (endBracket < 0) continue;

                // using the mask
                // [Title' - 'Stock#'(New)][/Used]
                // if a value retrieved from the dictionary is null, we'll know up front that we can't use this portion of the mask
                int beginQuote = mask.indexOf('\'', i + 1);
                // A group with no quoted field outputs nothing, because group text is only
                // collected around fields. For example, "[/Used]" alone yields "".
                while (beginQuote >= 0 && beginQuote < endBracket) {
                    int endQuote = mask.indexOf('\'', beginQuote + 1);
                    if (endQuote >= 0 && endQuote < endBracket) {
                        String fieldName = mask.substring(beginQuote + 1, endQuote);
                        Value val = value.getValue(fieldName);

                        //get default value for that field type and compare if it is default treat as null value
                        //note if field value is not set we will still get a value here but it will be the default value not null
                        Value defaultValue = val == null ? null : val.getType().valueOf(val.getType().getDatatype().getDefault().getValue());
                        if (val == null || val.equals(defaultValue)) {
                            found = false;
                            break;
                        }
                        // Literal text between the bracket and the first quote is added only once
                        // the first field is known to be set.
                        if (beginQuote > i + 1) optional.append(mask.substring(i + 1, beginQuote));
                         
                        optional.append(val.toString(session));
                        beginQuote = mask.indexOf('\'', endQuote + 1);      // prepare for the next iteration
                        if (beginQuote >= 0 && beginQuote < endBracket) {
                            // Moving i to the next quote is harmless, because i is set to
                            // endBracket after the loop.
                            i = beginQuote;
                            optional.append(mask.substring(endQuote + 1, beginQuote));
                        } else {
                            beginQuote = -1;
                            optional.append(mask.substring(endQuote + 1, endBracket));
                            break;
                        }
                    } else {
                        break;       // unmatched quote inside the brackets: stop scanning this group
                    }
                }
                if (found) sb.append(optional);

                // assume the above while loop could be completed. this will position us after the close bracket
                // if any of the above logic finds a null, found will be false and the entire group will be skipped
                i = endBracket;

            } else if (ch == '\'') {

                // an open quote marks the beginning of a property name in the mask
                // use the properties dictionary to obtain the value associated with
                // this property name and append it to the final result
                int endQuote = mask.indexOf('\'', i + 1);
                // An unmatched quote is output literally, and scanning continues after it.
                if (endQuote < 0) {
                    sb.append(ch);
                    continue;
                }
                String fieldName = mask.substring(i + 1, endQuote);
                Value val = value.getValue(fieldName);
                // Outside a group there is no default check, so a field is output even when it
                // holds the default value.
                sb.append(val.toString(session));

                // continue after the closing quote
                i = endQuote;

            } else {

                // output all other characters as-is
                sb.append(ch);

            }
        }
        return sb.toString();
    }

}
