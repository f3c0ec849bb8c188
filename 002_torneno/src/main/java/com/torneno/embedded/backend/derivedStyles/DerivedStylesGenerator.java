/*
 * A type with no members; DerivedStylesGeneratorImpl implements it.
 */
package com.torneno.embedded.backend.derivedStyles;

public interface DerivedStylesGenerator {
}
