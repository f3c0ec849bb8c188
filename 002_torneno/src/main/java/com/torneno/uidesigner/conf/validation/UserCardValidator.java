package com.torneno.uidesigner.conf.validation;

/**
 * Validates the user card components of an interface.
 */
public class UserCardValidator {
}
