package com.torneno.uidesigner.conf.validation;

/**
 * Validates the user summary layout components of an interface.
 */
public class UserSummaryLayoutValidator {
}
