package com.torneno.uidesigner.conf.validation;

/**
 * Validates the rich text display field components of an interface.
 */
public class RichTextDisplayFieldValidator {
}
