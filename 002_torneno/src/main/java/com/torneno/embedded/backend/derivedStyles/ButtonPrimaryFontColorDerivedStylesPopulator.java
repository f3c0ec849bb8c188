/*
 * A derived-styles populator that keeps only the order it inherits.
 */
package com.torneno.embedded.backend.derivedStyles;

public class ButtonPrimaryFontColorDerivedStylesPopulator extends DerivedStylesPopulator {
}
