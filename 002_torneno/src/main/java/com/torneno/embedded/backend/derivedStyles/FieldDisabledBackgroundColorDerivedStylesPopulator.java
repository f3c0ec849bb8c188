/*
 * A populator with no members beyond its inherited, settable order.
 */
package com.torneno.embedded.backend.derivedStyles;

public class FieldDisabledBackgroundColorDerivedStylesPopulator extends DerivedStylesPopulator {
}
