/*
 * Quotes a Java string as an expression string literal. Printable runs are wrapped in double
 * quotes with embedded quotes doubled. Each non-printable char becomes an fn!char call with its
 * code, and the pieces are joined with " & ". The instance convert delegates to the static one.
 * For example, a, ", b, newline, c produces "a""b" & fn!char(10) & "c".
 */
package com.torneno.core.expr.portable.expconverters;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.portable.ExpressionWriter;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class StringConverter extends ExpressionWriter
{
    /**
     * The int casts matter: the Character category constants are bytes, and Character.getType
     * returns an int. Without the casts the list would hold Bytes and contains would never match
     * the boxed Integer.
     */
    private static final List<Integer> NON_PRINTABLE_UNICODE_CATEGORIES = Arrays.asList(
            (int) Character.LINE_SEPARATOR,
            (int) Character.PARAGRAPH_SEPARATOR,
            (int) Character.CONTROL,
            (int) Character.FORMAT,
            (int) Character.PRIVATE_USE,
            (int) Character.SURROGATE
    );
    
    /**
     * Write out Strings.
     */
    public static String convert(String q) {
        StringBuilder sb = new StringBuilder();
        // Null is treated like an empty string and ends up as the empty literal.
        int length = q == null ? 0 : q.length();
        // Tracks whether an opened quote still needs closing before a non-printable char or at the
        // end.
        boolean inQuote = false;        
        // Iterates UTF-16 chars, not code points. A character outside the basic plane is two
        // surrogate chars, which become two fn!char calls.
        for (int i = 0; i < length; i++)
        {
            char curChar = q.charAt(i);
            if (isPrintable(curChar))
            {  
                if (!inQuote) 
                {
                    if (sb.length() == 0)
                    {
                        sb.append("\"");
                    }
                    else
                    {
                        // A quote opened after earlier output must be joined to it with the
                        // concatenation operator.
                        sb.append(" & \"");
                    }
                    inQuote = true;
                }
                if (curChar == '"')
                {
                    //escape double quote
                    sb.append("\"\"");                
                }
                else
                {
                    sb.append(curChar);
                }
            }
            else //not printable
            {
                //If we are inside a quote, we need to concatenate the fn!char()
                //with the existing quote
                if(inQuote) 
                {
                    // Closes the current literal and appends the char code in the same step,
                    // leaving the builder outside a quote.
                    sb.append("\" & fn!char(" + (int)curChar + ")");
                    inQuote = false;
                }
                else //outside a quote, just add the fn!char()
                {
                    // Consecutive non-printables each get their own joined fn!char call.
                    if (sb.length() > 0)
                    {
                        sb.append(" & ");
                    }
                    sb.append("fn!char(" + (int)curChar + ")");
                }
            }
        }
        // The builder is empty only when the input had no chars, because every char appends
        // something.
        if (sb.length() == 0)
        {
            //null or empty input
            return "\"\"";
        }
        else
        {
            //close the quote if opened
            if (inQuote)
            {
                sb.append('"');
            }
            return sb.toString();
        }
    }
    
    @Override
    public String convert(Type type, Object value, Value expressionValue, int contextSimplifyMask, Map<Type, String> wrapperRules, Map<Type, ExpressionWriter> customConverters, AppianScriptContext appianScriptContext, Type forcedCastType)
    {
        // Value is cast to String, so a non-String value throws ClassCastException.
        return StringConverter.convert((String)value);
    }
    
    private static boolean isPrintable(char character) {
        // Unassigned code points are treated as non-printable, so they are emitted as fn!char
        // codes.
        if (!Character.isDefined(character)) {
            return false;
        }
        
        int unicodeCategory = Character.getType(character);
        return !NON_PRINTABLE_UNICODE_CATEGORIES.contains(unicodeCategory);
    }
}
