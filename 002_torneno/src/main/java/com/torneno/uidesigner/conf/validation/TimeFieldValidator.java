package com.torneno.uidesigner.conf.validation;

/**
 * Validates the time field components of an interface.
 */
public class TimeFieldValidator {
}
