package com.torneno.uidesigner.conf.validation;

/**
 * Validates the label position of the interface components that have one.
 */
public class HasLabelPositionValidator {
}
