package com.torneno.uidesigner.conf.validation;

/**
 * Validates the selectable item list field components of an interface.
 */
public class SelectableItemListFieldValidator {
}
