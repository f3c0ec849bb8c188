/*
 * Tests a string for the URN prefix; passing null throws NullPointerException.
 */
package com.torneno.core.expr;

public interface AppianUrn {
    String URN_PREFIX = "urn:appian:";

    static boolean isAppianUrn(String uuid) {
        return uuid.startsWith(URN_PREFIX);
    }
}
