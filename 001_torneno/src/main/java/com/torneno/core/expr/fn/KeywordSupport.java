package com.torneno.core.expr.fn;

/**
 * The defaults describe a function that takes positional arguments only. getKeywords returns null
 * when no keywords are declared.
 */
public interface KeywordSupport {
    /**
     * @return whether the function should be called using keywords
     */
    default boolean supportsDynamicKeywords() {
        return false;
    }

    /**
     * Returns the keywords required by the function.
     */
    default String[] getKeywords() {
        return null;
    }
}
