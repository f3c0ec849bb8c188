package com.torneno.uidesigner.conf.validation;

/**
 * Validates the section layout components of an interface.
 */
public class SectionLayoutValidator {
}
