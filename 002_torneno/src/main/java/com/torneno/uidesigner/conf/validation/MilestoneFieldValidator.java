package com.torneno.uidesigner.conf.validation;

/**
 * Validates the milestone field components of an interface.
 */
public class MilestoneFieldValidator {
}
