/*
 * A derived-styles populator that adds nothing to its base class's settable order.
 */
package com.torneno.embedded.backend.derivedStyles;

public class ButtonNormalFontColorDerivedStylesPopulator extends DerivedStylesPopulator {
}
