/*
 * A derived-styles populator that adds nothing to its base class's order.
 */
package com.torneno.embedded.backend.derivedStyles;

public class FieldEnabledBackgroundColorDerivedStylesPopulator extends DerivedStylesPopulator {
}
