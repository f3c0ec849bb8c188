/*
 * A SiteStylesPopulator with no members of its own, ordered through the inherited setOrder.
 */
package com.torneno.sites.backend.derivedStyles;

public class SelectedTabBackgroundColorPopulator extends SiteStylesPopulator {
}
