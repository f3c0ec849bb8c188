package com.torneno.uidesigner.conf.validation;

/**
 * Validates the alignment of the interface components that have one.
 */
public class CanonicalHasAlignValidator {
}
