/*
 * A populator subclass that has only its base class's order property.
 */
package com.torneno.embedded.backend.derivedStyles;

public class DocBrowserChevronColorDerivedStylesPopulator extends DerivedStylesPopulator {
}
