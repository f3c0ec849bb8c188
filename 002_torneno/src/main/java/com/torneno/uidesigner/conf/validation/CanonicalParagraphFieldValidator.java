package com.torneno.uidesigner.conf.validation;

/**
 * Validates the paragraph field components of an interface.
 */
public class CanonicalParagraphFieldValidator {
}
