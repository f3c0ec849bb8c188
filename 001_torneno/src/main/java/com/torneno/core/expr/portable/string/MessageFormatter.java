package com.torneno.core.expr.portable.string;

import com.torneno.core.data.DefaultSession;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.expr.portable.common.SessionImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Immutable, thread safe message formatter.
 * <p>
 * This formatter follows a subset of the grammar defined by java.text.MessageFormat. Please refer to the documentation of the
 * {@link #of(String, Locale)} method to see what grammar is supported.
 * <p>
 * Immutability and thread safety are achieved in a number of ways. The first is to maintain an instance of state during the construction of the formatter,
 * and then discard it after the formatter has been created. The second is to cache formatters during the process of construction and fetch existing
 * formatter instances that already match one that we are trying to construct. Finally, we are using simpler data structures for storing the "parsed"
 * representation of the pattern.
 *
 */
public final class MessageFormatter {
    private static final int NOT_FOUND = -1;
    private final Replacement[] replacements;
    private final String simpleString;
    private final Session session;
    /**
     * Cache shared by all threads and keyed by pattern and locale. Entries are never removed.
     */
    private final static ConcurrentMap<MessageFormatterCacheKey, MessageFormatter> map = new ConcurrentHashMap<MessageFormatterCacheKey, MessageFormatter>();

    /*
     * Private constructor.
     */
    private MessageFormatter(final Locale locale, final List<Replacement> segmentList) {
        // The time zone is read from the default session once, when the formatter is built. A
        // cached formatter keeps it.
        this.session = new SessionImpl(locale, DefaultSession.getDefaultSession().getTimeZone());
        this.replacements = segmentList.toArray(new Replacement[0]);
        // Result precomputed for patterns without parameters: an empty pattern gives "", and a
        // single literal segment gives its text. The format methods then return it without reading
        // args.
        if (this.replacements.length == 0) {
            this.simpleString = "";
        } else if (this.replacements.length == 1 && this.replacements[0] instanceof CharSequenceReplacement) {
            final CharSequenceReplacement stringReplacement = (CharSequenceReplacement) this.replacements[0];
            this.simpleString = stringReplacement.getReplacement().toString();
        } else {
            this.simpleString = null;
        }
    }

    /**
     * Can be used by client to know if the pattern string being used by this formatter could have been treated as a simple string. If this method returns
     * true, the client should probably not call any of the format methods on this class, but rather use the pattern string for retrieving the message text.
     *
     * @return true if the pattern string being used by this formatter could have been treated as a simple string. This value is stored as an implementation
     *         detail in the formatter.
     */
    boolean isSimple() {
        return this.simpleString != null;
    }

    /**
     * Takes an array of string parameters and formats the message:
     *
     * @param args
     * @return The formatted message.
     */
    public String format(final CharSequence... args) {
        if (this.simpleString != null) {
            return this.simpleString;
        }
        final StringBuilder sb = new StringBuilder();
        for (Replacement replacement : this.replacements) {
            sb.append(replacement.replace(args));
        }
        return sb.toString();
    }

    public String format(final Object... args) {
        if (this.simpleString != null) {
            return this.simpleString;
        }
        final StringBuilder sb = new StringBuilder();
        for (Replacement replacement : this.replacements) {
            sb.append(replacement.replace(this.session, args));
        }
        return sb.toString();
    }

    public String formatAt(final int index, final Value... args) {
        if (this.simpleString != null) {
            return this.simpleString;
        }
        final StringBuilder sb = new StringBuilder();
        for (Replacement replacement : this.replacements) {
            sb.append(replacement.replaceAt(this.session, index, args));
        }
        return sb.toString();
    }

    /*
     * Intended to be used as a cache key for memoizing MessageFormatters.
     */
    private static class MessageFormatterCacheKey {
        private final String pattern;
        private final Locale locale;
        private final int hashCode;

        public MessageFormatterCacheKey(final String pattern, final Locale locale) {
            // A null pattern or locale gives the same key as "" or the current default locale.
            this.pattern = pattern != null ? pattern : "";
            this.locale = locale != null ? locale : DefaultSession.getDefaultSession().getLocale();
            // Computed once because both fields are final.
            this.hashCode = this.pattern.hashCode() + 3 * this.locale.hashCode();
        }

        @Override
        public int hashCode() {
            return hashCode;
        }

        @Override
        public boolean equals(final Object o) {
            if (!(o instanceof MessageFormatterCacheKey)) {
                return false;
            }
            final MessageFormatterCacheKey other = (MessageFormatterCacheKey) o;
            // Comparing the cached hashes first rejects most mismatches before the strings are
            // compared.
            if (other.hashCode != hashCode) {
                return false;
            }
            return Objects.equals(this.pattern, other.pattern) && Objects.equals(this.locale, other.locale);
        }

        public String getPattern() {
            return this.pattern;
        }

        public Locale getLocale() {
            return this.locale;
        }
    }

    /**
     * Create message formatter by looking at cache first.
     *
     * @param pattern
     * @return
     * @see #of(String, Locale)
     */
    public static MessageFormatter of(final String pattern) {
        return of(pattern, DefaultSession.getDefaultSession().getLocale());
    }

    /**
     * Create message formatter by looking at cache first.
     *
     * @param pattern
     * @param session
     * @return
     * @see #of(String, Locale)
     */
    public static MessageFormatter of(final String pattern, final Session session) {
        return of(pattern, session.getLocale());
    }

    /**
     * This is the primary public method for creating message formatters. The method first looks at the existing formatter cache for a matching instance,
     * returning it if an instance exists. If no matching instance is found, a new instance is created, but before returning the instance to the caller, the
     * cache is updated so that new instances are immediately available.
     * <p>
     * The grammar for the supported patterns follows a subset of the java.text.MessageFormat pattern format.
     * </p>
     * <p>
     * Specifically, the following constructs are supported:
     * </p>
     * <ul>
     * <li>Simple string messages - For example, <code>this is a message.</code> and <code>this "message has a quote in it".</code></li>
     * <li>Single quoted strings and "escaped" quotes: For example, '<code>this message is quoted.</code>' (the quotes are not included in the output) and
     * <code>this '{message has' an escaped open brace.</code></li>
     * <li>Single parameters: <code>This is a message with a {0}</code> and <code>This is a message with two parameters: {0} and {1}.</code></li>
     * </ul>
     * <p>
     * Unsupported constructs:
     * </p>
     * <ul>
     * <li>Brace formats, for example, <code>{1,number,currency}</code>. A comma inside braces causes an {@link IllegalArgumentException}.</li>
     * </ul>
     *
     * @param pattern
     * @param locale
     * @return
     */
    public static MessageFormatter of(final String pattern, final Locale locale) {
        // Two threads that miss at the same moment may both build a formatter. The later put
        // replaces the earlier entry.
        final MessageFormatterCacheKey key = new MessageFormatterCacheKey(pattern, locale);
        MessageFormatter messageFormatter = map.get(key);
        if (messageFormatter != null) {
            return messageFormatter;
        }
        // Parse errors throw here, before anything is cached, so a bad pattern throws again on
        // every call.
        messageFormatter = generateMessageFormatter(pattern, locale);
        map.put(key, messageFormatter);
        return messageFormatter;
    }

    // Used for constructing the formatter
    static final class MessageFormatterState {
        final String pattern;
        final int patternLength;
        final List<Replacement> replacementList = new ArrayList<Replacement>();
        final Locale locale;
        int index = NOT_FOUND;
        StringBuilder sb = new StringBuilder();
        int indexOfNextOpenBrace = NOT_FOUND;
        int indexOfNextBackslash = NOT_FOUND;
        int indexOfNextSingleQuote = NOT_FOUND;

        public MessageFormatterState(final String pattern, final Locale locale) {
            this.pattern = pattern;
            this.locale = locale;
            this.patternLength = pattern.length();

            // Main loop - processing the pattern:
            do {
                advance();
            } while (hasUnprocessedPattern());
            // Trailing literal text becomes the final segment.
            if (sb.length() > 0) {
                replacementList.add(new CharSequenceReplacement(sb.toString()));
                sb = new StringBuilder();
            }
        }

        /*
         * Looks for the next occurrence of relevant characters.
         */
        private void advanceIndices() {
            // A character that is not found is placed at patternLength, so the nearest-of checks
            // treat it as past the end. For "a{0}" from index -1: brace 1, backslash 4, quote 4.
            final int nextIndex = index + 1;
            if (NOT_FOUND == (indexOfNextOpenBrace = pattern.indexOf('{', nextIndex))) {
                indexOfNextOpenBrace = patternLength;
            }
            if (NOT_FOUND == (indexOfNextBackslash = pattern.indexOf('\\', nextIndex))) {
                indexOfNextBackslash = patternLength;
            }
            if (NOT_FOUND == (indexOfNextSingleQuote = pattern.indexOf('\'', nextIndex))) {
                indexOfNextSingleQuote = patternLength;
            }
        }

        private void advance() {
            advanceIndices();
            if (nextIsOpenBrace()) {
                openBraceHandler();
            } else if (nextIsBackslash()) {
                backslashHandler();
            } else if (nextIsSingleQuote()) {
                singleQuoteHandler();
            } else {
                endOfPatternHandler();
            }
        }

        private boolean nextIsOpenBrace() {
            // Strict comparisons are enough, because two positions can only be equal when both are
            // patternLength.
            return indexOfNextOpenBrace < indexOfNextBackslash && indexOfNextOpenBrace < indexOfNextSingleQuote && indexOfNextOpenBrace < patternLength;
        }

        private boolean nextIsBackslash() {
            return indexOfNextBackslash < indexOfNextSingleQuote && indexOfNextBackslash < indexOfNextOpenBrace && indexOfNextBackslash < patternLength;
        }

        private boolean nextIsSingleQuote() {
            return indexOfNextSingleQuote < indexOfNextBackslash && indexOfNextSingleQuote < indexOfNextOpenBrace && indexOfNextSingleQuote < patternLength;
        }

        /**
         * Appends the text after the last consumed position, without the special character itself,
         * and then marks that character consumed.
         */
        private void appendPlainTextThrough(final int throughIndex) {
            sb.append(pattern.substring(index + 1, throughIndex));
            index = throughIndex;
        }

        private void openBraceHandler() {
            appendPlainTextThrough(indexOfNextOpenBrace);
            // index moves to the closing brace, so the braced content is consumed in one step.
            // Content is trimmed: "{ 1 }" gives parameter 1. Non-numeric content throws
            // NumberFormatException.
            index = pattern.indexOf('}', indexOfNextOpenBrace + 1);
            if (index >= 0) {
                String bracedValue = pattern.substring(indexOfNextOpenBrace + 1, index);
                bracedValue = bracedValue.trim();
                if (bracedValue.indexOf(',') >= 0) {
                    // If the braced value contains a comma being used as a format specifier
                    throw new IllegalArgumentException("Brace formats not supported in the pattern.");
                }
                // Parsing the number
                final int parameterIndex = Integer.parseInt(bracedValue);

                // Now adding it as a segment:
                if (sb.length() > 0) {
                    replacementList.add(new CharSequenceReplacement(sb.toString()));
                    sb = new StringBuilder();
                }
                final ParameterReplacement parameterReplacement = new ParameterReplacement(parameterIndex, locale);
                replacementList.add(parameterReplacement);
            } else {
                throw new IllegalArgumentException("Unmatched braces in the pattern.");
            }
        }

        private void backslashHandler() {
            appendPlainTextThrough(indexOfNextBackslash);
            // Steps past the backslash. A backslash at the very end adds nothing.
            index = ++indexOfNextBackslash;
            if (index >= patternLength) {
                return;
            }
            char main = pattern.charAt(index);
            switch (main) {
                case 'b':
                    sb.append('\b');
                    break;
                case 'f':
                    sb.append('\f');
                    break;
                case 'n':
                    sb.append('\n');
                    break;
                case 'r':
                    sb.append('\r');
                    break;
                case 't':
                    sb.append('\t');
                    break;
                case '\"':
                    sb.append('\"');
                    break;
                case '\'':
                    sb.append('\'');
                    break;
                case '\\':
                    sb.append('\\');
                    break;
                case 'u':
                    // buildUnicodeCharacter will increment index within the method, so care must be taken not to repeat index increments
                    int unicodeChar = 0;
                    unicodeChar = buildUnicodeCharacter(unicodeChar);
                    unicodeChar = buildUnicodeCharacter(unicodeChar);
                    unicodeChar = buildUnicodeCharacter(unicodeChar);
                    unicodeChar = buildUnicodeCharacter(unicodeChar);
                    sb.append((char) unicodeChar);
                    break;
                case '0':
                case '1':
                case '2':
                case '3':
                    // buildOctalCharacter will increment index within the method, so care must be taken not to repeat index increments
                    int octalChar = getOctalValue(main);
                    octalChar = buildOctalCharacter(octalChar);
                    octalChar = buildOctalCharacter(octalChar);
                    sb.append((char) octalChar);
                    break;
            }
        }

        private int buildUnicodeCharacter(int unicodeChar) {
            int possibleDigitIndex = index + 1;
            if (possibleDigitIndex < patternLength && isHexChar(pattern.charAt(possibleDigitIndex))) {
                unicodeChar = 16 * unicodeChar + getHexValue(pattern.charAt(possibleDigitIndex));
                index++;
            }
            return unicodeChar;
        }

        private int buildOctalCharacter(int octalChar) {
            int possibleDigitIndex = index + 1;
            if (possibleDigitIndex < patternLength && isOctalChar(pattern.charAt(possibleDigitIndex))) {
                octalChar = 8 * octalChar + getOctalValue(pattern.charAt(possibleDigitIndex));
                index++;
            }
            return octalChar;
        }

        private void singleQuoteHandler() {
            appendPlainTextThrough(indexOfNextSingleQuote);
            // Quoted text is copied verbatim, so braces and backslashes inside it are not special:
            // "'{0}'" gives "{0}". An unterminated quote takes the rest of the pattern.
            index = pattern.indexOf('\'', indexOfNextSingleQuote + 1);
            if (index >= 0) {
                // Two consecutive single quotes produce a literal single quote
                if (index == indexOfNextSingleQuote + 1) {
                    sb.append('\'');
                    return;
                }
                final String singleQuotedValue = pattern.substring(indexOfNextSingleQuote + 1, index);
                sb.append(singleQuotedValue);
            } else {
                final String singleQuotedValue = pattern.substring(indexOfNextSingleQuote + 1);
                sb.append(singleQuotedValue);
                index = patternLength;
            }
        }

        private void endOfPatternHandler() {
            appendPlainTextThrough(patternLength);
        }

        private boolean hasUnprocessedPattern() {
            return index < patternLength;
        }

        public MessageFormatter generateMessageFormatter() {
            return new MessageFormatter(locale, replacementList);
        }
    }

    /*
     * Used for creating a formatter when no matching one exists in the cache.
     */
    static MessageFormatter generateMessageFormatter(final String pattern, final Locale locale) {
        final MessageFormatterState messageFormatterState = new MessageFormatterState(pattern, locale);
        return messageFormatterState.generateMessageFormatter();
    }

    private static boolean isHexChar(char ch) {
        // Checking for 0-9:
        if (ch >= '0' && ch <= '9') {
            return true;
        }
        // Checking for a-f:
        if (ch >= 'a' && ch <= 'f') {
            return true;
        }
        // Checking for A-F
        if (ch >= 'A' && ch <= 'F') {
            return true;
        }
        return false;
    }

    /**
     * The parser calls this only after isHexChar, so the throw is not reached from parsing.
     */
    private static int getHexValue(char ch) {
        if (ch >= '0' && ch <= '9') {
            return ch - '0';
        }
        if (ch >= 'a' && ch <= 'f') {
            return 10 + (ch - 'a');
        }
        if (ch >= 'A' && ch <= 'F') {
            return 10 + (ch - 'A');
        }
        throw new IllegalArgumentException("Not a hex character");
    }

    private static boolean isOctalChar(char ch) {
        if (ch >= '0' && ch <= '7') {
            return true;
        }
        return false;
    }

    /**
     * Callers pass only the digits '0' to '7'.
     */
    private static int getOctalValue(char ch) {
        return ch - '0';
    }

}
