/*
 * A populator that adds nothing to what DerivedStylesPopulator defines.
 */
package com.torneno.embedded.backend.derivedStyles;

public class FieldValueFontSizeDerivedStylesPopulator extends DerivedStylesPopulator {
}
