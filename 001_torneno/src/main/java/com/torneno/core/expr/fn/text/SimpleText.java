package com.torneno.core.expr.fn.text;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Formats numbers with spreadsheet-style text formats. A format has up to three ';'-separated
 * sections for positive, negative and zero values, with optional bracketed comparison or color
 * tags and placeholders such as '#', '0', ',' and '"'-quoted literals.
 */
public final class SimpleText
{
    // Returned when the number is null, NaN or infinite
    private static final String NA = "N/A";

    // The empty result text
    private static final String EMPTY_STRING = "";

    // It has no other instances.
    private SimpleText() {}


    /**
     * Entry n formats with at most n fraction digits; the index used is always below 10.
     */
    static private final String[] DIGITS_FORMATTER = new String[] { "#",
        "#.#",
        "#.##",
        "#.###",
        "#.####",
        "#.#####",
        "#.######",
        "#.#######",
        "#.########",
        "#.#########" };

    /**
     * Comparisons supplied by the number formatter; let and get are the "<=" and ">=" tests used
     * by the bracketed filters.
     */
    public interface Criteria
    {
        public boolean eq(double l, double r);
        public boolean ne(double l, double r);

        public boolean let(double l, double r);
        public boolean lt(double l, double r);

        public boolean get(double l, double r);
        public boolean gt(double l, double r);
    }

    public interface NumberFormatter {
        public Criteria getCriteria();
        public String getDecimal();
        public String getGrouping();
        public String format(String format, Double d);

        /**
         * toleranceMod and toleranceFloor are used together to extract the units digit of a whole
         * number.
         */
        public double toleranceMod(double x, double y);
        public int toleranceFloor(double x);
    }

    public interface ColorFormatter {
        /**
         * Supplies the text needed to render the color indicated by the format tag.
         * @param sbLeft a string buffer to be prepended to all text written for this rendering (added by caller)
         * @param sbRight a string buffer to be appended to all text written for this rendering (added by caller)
         * @param tag the color format specified in the text pattern as "[" <i>tag</i> "]"
         * @param format the remaining number format following the tag
         */
        public void format(StringBuilder sbLeft, StringBuilder sbRight, String tag, String format);
    }

    static private class NoColorFormatter implements ColorFormatter {

        @Override
        public void format(StringBuilder sbLeft, StringBuilder sbRight, String tag, String format) {
            // do nothing here: no color is applied
        }
    }

    static private final ColorFormatter DEFAULT_FORMATTER = new NoColorFormatter();

    public static String doubleToText(String format, Double value, NumberFormatter numberFormatter)
    {
        return doubleToText(format, value, DEFAULT_FORMATTER, numberFormatter);
    }

    public static String doubleToText(String format, Double value, ColorFormatter colorFormatter, NumberFormatter numberFormatter)
    {
        if(0 == format.length()) {
            return EMPTY_STRING;
        }
        if(null == value) {
            return NA;
        }

        LinkedList<String> formats = new LinkedList<String>();
        // Split drops trailing empty sections, so "0;;" yields one section, while ";0" yields an
        // empty positive section and "0" for negatives.
        String[] split = format.split(";");
        for(int i=0; i<split.length; i++) {
            formats.add(split[i]);
        }

        String currentFormat = null;
        // Operands are tried in enum order and each pass removes its unmatched sections. As a
        // result, "<=" and ">=" sections are consumed before the shorter "<" and ">" filters could
        // misread them.
        for(CriteriaOperand c : CriteriaOperand.values()) {
            currentFormat = applyTextCriteria(c, formats, value, numberFormatter);
            if(null != currentFormat) {
                break;
            }
        }
        // No conditional section matched, so the sections left are the ones without a comparison
        // tag, assigned by count.
        if(null == currentFormat) {
            String positive;
            String negative;
            String zero;

            int length = formats.size();
            switch(length) {
            case 0:
                return EMPTY_STRING;
            case 1:
                positive = formats.get(0);
                // Negative values are formatted as their absolute value, so with one section the
                // sign comes only from this '-', placed after any leading tag. With two sections the negative section
                // supplies its own sign: "0;(0)" renders -5 as "(5)".
                int tagEnd = positive.startsWith("[") ? positive.indexOf(']') + 1 : 0;
                negative = positive.substring(0, tagEnd) + "-" + positive.substring(tagEnd);
                zero     =       positive;
                break;
            case 2:
                positive = formats.get(0);
                negative = formats.get(1);
                zero     =       positive;
                break;
            default:
                positive = formats.get(0);
                negative = formats.get(1);
                zero     = formats.get(2);
                break;
            }

            // Zero is checked before the sign.
            if(numberFormatter.getCriteria().eq(0.0, value))
                currentFormat = zero;
            else if(numberFormatter.getCriteria().lt(value, 0.0))
                currentFormat = negative;
            else
                currentFormat = positive;
        }

        return doubleToTextFormat(currentFormat, value, colorFormatter, numberFormatter);
    }

    /**
     * Each constant pairs a tag prefix with the matching Criteria test; see doubleToText for why
     * the declaration order matters.
     */
    private enum CriteriaOperand
    {
        EQ("=")
        {
            @Override boolean compare(Criteria c, double x, double y) { return c.eq(x, y); }
        },
        NE("<>")
        {
            @Override boolean compare(Criteria c, double x, double y) { return c.ne(x, y); }
        },
        LET("<=")
        {
            @Override boolean compare(Criteria c, double x, double y) { return c.let(x, y); }
        },
        LT("<")
        {
            @Override boolean compare(Criteria c, double x, double y) { return c.lt(x, y); }
        },
        GET(">=")
        {
            @Override boolean compare(Criteria c, double x, double y) { return c.get(x, y); }
        },
        GT(">")
        {
            @Override boolean compare(Criteria c, double x, double y) { return c.gt(x, y); }
        };

        CriteriaOperand(String filter) {
            this.filter = filter;
        }

        String getFilter() { return filter;}
        abstract boolean compare(Criteria c, double x, double y);

        private final String filter;
    }

    /**
     * Applies a filter against all formats (before semicolons), taking the first that exists (even with filter)
     * or the first without a filter. We'll only keep the formats we'll ever need.
     *
     * @param c operand criteria
     * @param formats iterates over the mutable list of format strings specifying the current value format to be applied
     * @param value value to be formatted
     * @param numberFormatter supplies the comparison criteria
     * @return the format applied, and remaining formats are stricken from the list
     */
    private static String applyTextCriteria(CriteriaOperand c, LinkedList<String> formats, Double value, NumberFormatter numberFormatter)
    {
        // Only the first section whose filter matches is kept. Later sections with the same filter
        // are removed even if they would also match, and sections with a different filter or no
        // tag are left for later passes.
        boolean useFormat = true;
        String foundFormat = null;

        for(Iterator<String> it = formats.iterator(); it.hasNext();)
        {
            String oformat      = it.next();

            if(oformat.length() > 0 && oformat.charAt(0) == '[')
            {
                int right           = oformat.indexOf(']');

                if(right >= 0)
                {
                    String tag          = oformat.substring(1,right).toLowerCase();
                    String format       = oformat.substring(right+1);

                    String filter       = c.getFilter();
                    // The tag is compared by prefix, so "[>=100]" passes the ">=" filter and the
                    // rest, "100", becomes the bound.
                    if(tag.startsWith(filter))
                    {
                        tag = tag.substring(filter.length());

                        double rs;
                        try {
                            rs = Double.parseDouble(tag);
                        }
                        catch(NumberFormatException nfe) {
                            // A bound that does not parse is compared as NaN.
                            rs = Double.NaN;
                        }

                        if(useFormat && c.compare(numberFormatter.getCriteria(), value, rs))
                        {
                            // Doesn't consume the format
                            foundFormat = format;
                            useFormat = false;
                        }
                        else
                        {
                            it.remove();
                        }
                    }
                }
            }
        }

        return foundFormat;
    }

    /**
     * A leading "[tag]" is handed to the color formatter, whose sbLeft and sbRight wrap the
     * formatted number. A matched comparison section arrives with its own tag already stripped, so
     * "[>0][red]0" passes "red" on here.
     */
    private static String doubleToTextFormat(String format, Double value, ColorFormatter colorFormatter, NumberFormatter numberFormatter)
    {
        // A '[' with no closing ']' is not a tag, and the whole text is formatted as placeholders
        // and literals.
        if(format.length() != 0 && format.charAt(0) == '[')
        {
            int right           = format.indexOf(']');

            if(right >= 0)
            {
                String tag          = format.substring(1,right).toLowerCase();
                format              = format.substring(right+1);

                StringBuilder sbLeft = new StringBuilder();
                StringBuilder sbRight = new StringBuilder();
                colorFormatter.format(sbLeft, sbRight, tag, format);

                sbLeft.append(formatTextNumeric(value, format, numberFormatter));
                sbLeft.append(sbRight);
                return sbLeft.toString();
            }
            else
            {
                return formatTextNumeric(value, format, numberFormatter);
            }
        }
        else
        {
            return formatTextNumeric(value, format, numberFormatter);
        }
    }

    /**
     * Formats the number with the given number format, handling #, ?, 0 and the other format characters.
     *
     * @param number the number to format
     * @param form the number format
     * @param numberFormatter supplies criteria, separators and digit formatting
     * @return formated value
     *
     */
    private static String formatTextNumeric(Double number, String form, NumberFormatter numberFormatter)
    {
        // An empty section prints the whole part of a non-zero number and nothing for zero.
        if(0 == form.length()) {
            return (numberFormatter.getCriteria().ne(0.0, number.doubleValue())) ? numberFormatter.format("#", Math.floor(number)) : "";
        }

        if(number == null || Double.isNaN(number) || Double.POSITIVE_INFINITY == number || Double.NEGATIVE_INFINITY == number) {
            return NA;
        }

        // Convert to 100% format when present
        if(-1 != form.indexOf('%')) {
            // Here '%' only scales the value; the '%' itself is written later as a literal, so
            // 0.25 with "0%" gives "25%".
            number *= 100;
        }

        // Transform all ? to #
        form = form.replace('?', '#');

        // Convert _ to space, transforming escaped character in passing
        char[] jave = form.toCharArray();
        StringBuilder jive = new StringBuilder();

        for(int i=0; i<jave.length; i++ )
        {
            if('_' != jave[i]) {
                jive.append(jave[i]);
            }
            else {
                jive.append(' ');
                // The character after '_' is skipped, so "0_)" becomes "0 ".
                i++;
            }
        }
        form = jive.toString();

        String fleft = form;
        String fright = null;
        // Only the first '.' splits the format. A trailing '.' leaves an empty fraction part, so
        // the decimal separator is still written.
        int decimal = form.indexOf('.');

        boolean negative = false;
        // From here on the absolute value is formatted. Only a '+' in the format reflects the
        // sign, while '-' is always written literally.
        if(numberFormatter.getCriteria().lt(number, 0)) {
            number = Math.abs(number);
            negative = true;
        }

        // Find leading digit placement
        if(-1 != decimal) {
            fright = form.substring(Math.min(form.length(), decimal+1));
            fleft  = form.substring(0, decimal);
        }

        // Use 1-relative trailing digit placement
        StringBuilder sbleft = new StringBuilder();

        // whole and remainder may both change below when the fraction rounds up to 1 and carries
        // into the whole part.
        double whole = Math.floor(number);
        double remainder = number - whole;
        String c = null;

        // Handle a remainder that rounds up to 1.0
        if(numberFormatter.getCriteria().eq(remainder*10, 10))
        {
            remainder = 0;
            c = "0";
            whole += 1;
        }

        if(c == null)
        {
            // The fraction is rounded to the placeholder count, and with no fraction placeholders
            // it rounds into the whole part: 1.678 with "0.00" gives "1.68", 2.5 with "0" gives "3".
            int rdigits = null == fright ? 0 : countOfRightNumberFormatChars(fright);
            c = "";
            // use the digit formatters only when they cover the required precision
            boolean small = rdigits < 10;
            //  Format for max 9 digits
            if(small)
            {
                if(rdigits == 0)
                {
                    if(numberFormatter.getCriteria().get(remainder, 0.5))
                        whole += 1;
                }
                else // 1 <= rdigits
                {
                    String digitFormat = DIGITS_FORMATTER[rdigits];

                    c = numberFormatter.format(digitFormat, remainder);
                    // A result starting with "1." means the fraction rounded up to 1, so it
                    // carries into the whole part and only the digits after the point are kept.
                    if (c.startsWith("1."))
                    {
                        whole += 1;
                        c = c.substring(2);
                    }
                    else if (c.startsWith("0."))
                    {
                        c = c.substring(2);
                    }
                    else if (c.startsWith("1"))
                    {
                        // A bare "1" is also a full carry, and the fraction becomes zero.
                        whole += 1;
                        c = "0";
                    }
                }
            }
            else
            {
                // Round On A Remainder
                double s = remainder * Math.pow(10, rdigits);
                // With ten or more digits the fraction is scaled to an integer; for example, 0.5
                // at 10 digits gives 5000000000. A carry happens only when rounding up would add a
                // digit, as from 9999999999 to 10000000000.
                double f = Math.floor(s);
                double r = s - f;

                c = numberFormatter.format("#", f);
                if (r >= 0.5) // if this rounds to the next order then the remainder is zero
                {
                    f += 1;
                    String ca = numberFormatter.format("#", f);
                    if (ca.length() > rdigits)
                    {
                        whole += 1;
                        c = "0";
                    }
                    else
                    {
                        c = ca;
                    }
                }
                if (c.length() < rdigits)
                {
                    // The scaled integer loses its leading zeros, so 0.05 at 10 digits,
                    // "500000000", is padded back to "0500000000".
                    int zeros = rdigits - c.length();
                    StringBuilder stringBuilder = new StringBuilder();
                    for (int i = 0; i < zeros; i++)
                    {
                       stringBuilder.append("0");
                    }
                    c = stringBuilder.append(c).toString();
                }
            }
        }

        // Digits beyond the placeholders get a '#' each before the leftmost placeholder, with a
        // separator every three digits when the format groups: 1234567 with "$#,##0" gives
        // "$1,234,567".
        Matcher lead = Pattern.compile("(\"[^\"]*\"|[^\"#0*])*[#0*]").matcher(fleft);
        int first = lead.lookingAt() ? lead.end() - 1 : -1;
        for(int places = fleft.replaceAll("\"[^\"]*\"|[^#0*]", "").length(), n = numberFormatter.format("#", whole).length(); -1 != first && places < n; places++) {
            fleft = fleft.substring(0, first) + (-1 != fleft.indexOf(',') && 0 == places % 3 ? "#," : "#") + fleft.substring(first);
        }

        // Format left portion
        formatLeft(numberFormatter, whole, reverse(fleft), negative, sbleft);
        // The format is reversed so formatLeft can consume it from the units digit outward. If
        // nothing was printed and there is no fraction, "0" is shown, so 0 with "#" prints "0",
        // while 0.5 with "#.00" begins with the decimal separator.
        if(0 == sbleft.length() && null == fright) {
            sbleft.append('0');
        }

        if(null == fright) {
            return sbleft.toString();
        }

        // Format right portion
        sbleft.append(numberFormatter.getDecimal());
        formatRight(numberFormatter, c, fright, sbleft);
        return sbleft.toString();
    }

    /**
     * Counts the digit placeholders in the format, skipping text enclosed in double quotes.
     *
     * @param form the format to count
     * @return the number of '#' or '0' characters in the format
     *
     */
    private static int countOfRightNumberFormatChars(String form)
    {
        // An unclosed quote ends the count, so placeholders after it are not counted.
        if(form.isEmpty()) {
            return 0;
        }

        char f = form.charAt(0);
        form = form.substring(1);

        switch(f)
        {
        case '#':
        case '0':
            return 1 + countOfRightNumberFormatChars(form);
        case '"':
            int next = form.indexOf("\"");
            if(-1 == next) {
                return 0;
            }
            return countOfRightNumberFormatChars(form.substring(next+1));
        default:
            return countOfRightNumberFormatChars(form);
        }
    }

    /**
     * Returns the units digit of d: 1234 gives '4'.
     */
    private static char firstSignificantDigit(NumberFormatter nf, double d) {
        int digit = nf.toleranceFloor(nf.toleranceMod(d, 10));
        return Character.forDigit(digit, 10);
    }

    /**
     * Consumes the reversed format one character per call and recurses before appending, so output
     * is built from the most significant end. formatTextNumeric gives the format a placeholder for
     * every whole digit; with no placeholder at all, the number is printed where the format runs out.
     */
    private static void formatLeft(NumberFormatter numberFormatter, double number, String form, boolean negative, StringBuilder sb)
    {
        // We're done counting digits
        if(0 == form.length())
        {
            sb.append(numberFormatter.getCriteria().ne(0.0, number) ? numberFormatter.format("#", number) : EMPTY_STRING);
            return;
        }

        char f = form.charAt(0);
        form = form.substring(Math.min(form.length(), 1));

        // The format is reversed: format the rest first, then append this character's output
        switch(f)
        {
        case '-':
            formatLeft(numberFormatter, number, form, negative, sb);
            sb.append('-');
            break;
        case '+':
            formatLeft(numberFormatter, number, form, false, sb);
            if(negative) {
                sb.append('-');
            }
            else {
                sb.append('+');
            }
            break;
        case '$':
            formatLeft(numberFormatter, number, form, negative, sb);
            sb.append('$');
            break;
        case '#':
            // '#' prints nothing for positions beyond the number's digits, while '0' always prints
            // a digit and '*' prints '*'.
            if(numberFormatter.getCriteria().eq(0.0, number)) {
                formatLeft(numberFormatter, 0.0, form, negative, sb);
                break;
            }
            formatLeft(numberFormatter, Math.floor(number / 10), form, negative, sb);
            sb.append(firstSignificantDigit(numberFormatter, number));
            break;
        case '0':
            formatLeft(numberFormatter, Math.floor(number / 10), form, negative, sb);
            sb.append(firstSignificantDigit(numberFormatter, number));
            break;
        case '*':
            if(numberFormatter.getCriteria().eq(0.0, number)) {
                formatLeft(numberFormatter, 0.0, form, negative, sb);
                sb.append('*');
                break;
            }
            formatLeft(numberFormatter, Math.floor(number / 10), form, negative, sb);
            sb.append(firstSignificantDigit(numberFormatter, number));
            break;
        case ',':
            formatLeft(numberFormatter, number, form, negative, sb);
            // A grouping separator is written only if digits remain to its left or a '0'
            // placeholder further left will print. So "#,##0" shows 12 as "12" and 1234 as
            // "1,234".
            if(-1 != form.indexOf('0') || numberFormatter.getCriteria().ne(0.0, number))
            {
                sb.append(numberFormatter.getGrouping());
            }
            break;
        case '"':
            // In the reversed format this quote closes a literal. The text up to the next quote is
            // the literal, and it is reversed back before appending.
            int next = form.indexOf('"');
            if(-1 == next) {
                formatLeft(numberFormatter, number, form, negative, sb);
                break;
            }
            formatLeft(numberFormatter, number, form.substring(Math.min(form.length(), next+1)), negative, sb);
            form = form.substring(0, next);
            sb.append(reverse(form));
            break;
        default:
            formatLeft(numberFormatter, number, form, negative, sb);
            sb.append(f);
            break;
        }
    }

    private static void formatRight(NumberFormatter numberFormatter, String c, String form, StringBuilder sb)
    {
        // We're done counting digits
        if(0 == form.length())
        {
            sb.append(EMPTY_STRING);
            return;
        }

        // Once the fraction digits run out, every further '#' or '0' prints a zero: digits "5"
        // with "000" give "500".
        if(c.length() == 0)
        {
            c = "0";
        }

        String f = form.substring(0, 1);
        form = form.substring(Math.min(form.length(), 1));

        switch(f)
        {
        case "-":
            sb.append('-');
            formatRight(numberFormatter, c, form, sb);
            break;
        case "$":
            sb.append('$');
            formatRight(numberFormatter, c, form, sb);
            break;
        case ",":
            sb.append(numberFormatter.getGrouping());
            formatRight(numberFormatter, c, form, sb);
            break;
        case "0":
            sb.append(c.charAt(0));
            formatRight(numberFormatter, c.substring(1), form, sb);
            break;
        case "#":
            sb.append(c.charAt(0));
            formatRight(numberFormatter, c.substring(1), form, sb);
            break;
        case "\"":
            // Quoted text in the fraction part is copied as is.
            int next = form.indexOf('"');
            if(-1 == next) {
                sb.append(form);
                break;
            }
            sb.append(form.substring(0, 0 + next));
            form = form.substring(Math.min(form.length(), next+1));
            formatRight(numberFormatter, c, form, sb);
            break;
        default:
            sb.append(f);
            formatRight(numberFormatter, c, form, sb);
            break;
        }
    }

    private static final String reverse(String s)
    {
        char[] characters = s.toCharArray();
        int beginRange = 0;
        int endRange = s.length() - 1;

        while (beginRange < endRange) {
            char temp;
            temp = characters[beginRange];
            characters[beginRange] = characters[endRange];
            characters[endRange] = temp;
            beginRange++;
            endRange--;
        }

        return String.valueOf(characters);
    }
}
