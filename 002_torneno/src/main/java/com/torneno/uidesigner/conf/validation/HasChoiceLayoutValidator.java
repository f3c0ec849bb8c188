package com.torneno.uidesigner.conf.validation;

/**
 * Validates the choice layout of the interface components that have one.
 */
public class HasChoiceLayoutValidator {
}
