package com.torneno.core.expr;

import static java.lang.Math.min;
import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static java.util.Collections.unmodifiableList;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The keywords specified in a function call, filtered against the keywords supported by the invoked function,
 * or positional keys when no keywords apply.
 *
 * <p>
 * Consumers should only iterate through this to present options to the function, which should retrieve them by keyword
 * (and not index).  This set of keywords might NOT be appropriate for index-based lookup, for example.
 *
 */
public final class CalledParameters {
    private final Iterable<String> keys;

    private CalledParameters(final Iterable<String> keys) {
        this.keys = keys;
    }

    Iterable<String> getKeys() {
        return this.keys;
    }

    /**
     * Entry i holds the positional keys "1" through "i", so entry 0 is empty and entry 10 holds
     * ten keys. These are shared, unmodifiable instances.
     */
    private static final CalledParameters[] PRECOMPUTED_POSITIONAL_CALLED_PARAMETERS = {
        new CalledParameters(emptyList()),
        new CalledParameters(unmodifiableList(asList("1"))),
        new CalledParameters(unmodifiableList(asList("1", "2"))),
        new CalledParameters(unmodifiableList(asList("1", "2", "3"))),
        new CalledParameters(unmodifiableList(asList("1", "2", "3", "4"))),
        new CalledParameters(unmodifiableList(asList("1", "2", "3", "4", "5"))),
        new CalledParameters(unmodifiableList(asList("1", "2", "3", "4", "5", "6"))),
        new CalledParameters(unmodifiableList(asList("1", "2", "3", "4", "5", "6", "7"))),
        new CalledParameters(unmodifiableList(asList("1", "2", "3", "4", "5", "6", "7", "8"))),
        new CalledParameters(unmodifiableList(asList("1", "2", "3", "4", "5", "6", "7", "8", "9"))),
        new CalledParameters(unmodifiableList(asList("1", "2", "3", "4", "5", "6", "7", "8", "9", "10"))) };
    /**
     * Also returned for functions with dynamic keywords.
     */
    private static final CalledParameters EMPTY_PARAMS = PRECOMPUTED_POSITIONAL_CALLED_PARAMETERS[0];

    /**
     * Creates the called parameters for a call; empty if the function supports dynamic keywords.
     */
    public static CalledParameters construct(final int argCount, final String[] specifiedKeywords, final Id[] supportedKeywords, final boolean supportsDynamicKeywords) {
        return construct(argCount, specifiedKeywords, indexInto(supportedKeywords), supportsDynamicKeywords);
    }

    /**
     * Creates the called parameters for a call; empty if the function supports dynamic keywords.
     */
    public static CalledParameters construct(final int argCount, final String[] specifiedKeywords, final String[] supportedKeywords, final boolean supportsDynamicKeywords) {
        return construct(argCount, specifiedKeywords, indexInto(supportedKeywords), supportsDynamicKeywords);
    }

    private static Indexable indexInto(final String[] strings) {
        return strings == null ? null : new StringIndexable(strings);
    }

    private static Indexable indexInto(final Id[] ids) {
        return ids == null ? null : new IdIndexable(ids);
    }

    private interface Indexable {
        int length();
        String keyword(int index);
    }

    private static final class StringIndexable implements Indexable {
        private final String[] keywords;

        private StringIndexable(final String[] keywords) {
            this.keywords = keywords;
        }

        public int length() {
            return this.keywords.length;
        }

        public String keyword(final int index) {
            return this.keywords[index];
        }
    }

    private static final class IdIndexable implements Indexable {
        private final Id[] ids;

        private IdIndexable(final Id[] ids) {
            this.ids = ids;
        }

        public int length() {
            return this.ids.length;
        }

        public String keyword(final int index) {
            // The keyword for an Id is its key.
            return this.ids[index].getKey();
        }
    }

    /**
     * Constructs the lower-cased specified keywords that the function supports, in the order they were specified.
     */
    private static CalledParameters construct(final int argCount, final String[] specifiedKeywords, final Indexable supportedKeywords, final boolean supportsDynamicKeywords) {
        // Dynamic keyword support wins regardless of the counts or keywords passed.
        if (supportsDynamicKeywords) {
            return EMPTY_PARAMS;
        }
        // Precomputed positional arguments
        else if (supportedKeywords == null || supportedKeywords.length() <= 0 || specifiedKeywords == null || specifiedKeywords.length <= 0) {
            return PRECOMPUTED_POSITIONAL_CALLED_PARAMETERS[min(argCount, 10)];
        }
        // Keyword-based arguments
        else {
            // Matching ignores case: both sides are lower-cased.
            final Set<String> supportedKeywordsSet = new HashSet<String>();
            for (int i = 0; i < supportedKeywords.length(); i++) {
                supportedKeywordsSet.add(supportedKeywords.keyword(i).toLowerCase());
            }
            final List<String> keywords = new ArrayList<String>(specifiedKeywords.length);
            // Specified keywords the function does not support are dropped, and order of
            // specification and duplicates are kept. For example, supported {Value, Label} with
            // specified {"label", "foo", "VALUE"} gives ["label", "value"].
            for (String keyword : specifiedKeywords) {
                final String lowerCasedKeyword = keyword.toLowerCase();
                if (supportedKeywordsSet.contains(lowerCasedKeyword)) {
                    keywords.add(lowerCasedKeyword);
                }
            }
            return new CalledParameters(keywords);
        }
    }
}
