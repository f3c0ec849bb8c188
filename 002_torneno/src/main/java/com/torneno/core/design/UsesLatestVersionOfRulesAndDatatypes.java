package com.torneno.core.design;

/**
 * T is the type of the rule manager service each method receives.
 */
public interface UsesLatestVersionOfRulesAndDatatypes<T> {
    /**
     * Ensures an object has the latest version of rules and datatypes for read-only purposes.
     */
    public void toLatestVersionForRead(T ruleManagerService);

    /**
     * Ensures an object has the latest version of rules and datatypes for writing.
     */
    public void toLatestVersionForWrite(T ruleManagerService);
}
