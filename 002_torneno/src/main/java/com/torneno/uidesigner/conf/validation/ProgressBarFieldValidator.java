package com.torneno.uidesigner.conf.validation;

/**
 * Validates the progress bar field components of an interface.
 */
public class ProgressBarFieldValidator {
}
