/*
 * Lists every time zone ID the running Java platform knows, taken straight from TimeZone.
 */
package com.torneno.environments.minimal;

import com.torneno.core.expr.portable.TimeZoneIdProvider;

import java.util.TimeZone;

public class MinimalTimeZoneIdProvider implements TimeZoneIdProvider {
    @Override
    public String[] getAvailableTimeZoneIDs() {
        return TimeZone.getAvailableIDs();
    }
}
