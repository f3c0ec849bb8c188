/*
 * A populator subclass whose only state is its inherited order.
 */
package com.torneno.embedded.backend.derivedStyles;

public class PageBackgroundColorDerivedStylesPopulator extends DerivedStylesPopulator {
}
