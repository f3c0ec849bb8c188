/*
 * A type with no members; EmbeddedSailThemeServiceImpl receives an instance at construction.
 */
package com.torneno.embedded.backend;

public interface EmbeddedSailThemeDao {
}
