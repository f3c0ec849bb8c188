/*
 * A derived-styles populator that only carries its inherited order value.
 */
package com.torneno.embedded.backend.derivedStyles;

public class FieldReadOnlyValueFontColorDerivedStylesPopulator extends DerivedStylesPopulator {
}
