package com.torneno.uidesigner.conf.validation;

/**
 * Validates the toolbar layout components of an interface.
 */
public class ToolbarLayoutValidator {
}
