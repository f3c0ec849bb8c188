/*
 * A populator subclass that declares no fields or methods of its own.
 */
package com.torneno.embedded.backend.derivedStyles;

public class FieldLabelFontSizeDerivedStylesPopulator extends DerivedStylesPopulator {
}
