/*
 * An interface with no members, so implementing it adds no methods.
 */
package com.torneno.forms;

public interface LegacyFormService {
}
