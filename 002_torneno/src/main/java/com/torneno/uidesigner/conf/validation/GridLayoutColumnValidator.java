package com.torneno.uidesigner.conf.validation;

/**
 * Validates the grid layout column components of an interface.
 */
public class GridLayoutColumnValidator {
}
