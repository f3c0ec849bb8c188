package com.torneno.uidesigner.conf.validation;

/**
 * Validates the master detail layout components of an interface.
 */
public class MasterDetailLayoutValidator {
}
