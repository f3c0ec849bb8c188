/*
 * A derived-styles populator with no code beyond its inherited order.
 */
package com.torneno.embedded.backend.derivedStyles;

public class FieldValueFontWeightDerivedStylesPopulator extends DerivedStylesPopulator {
}
