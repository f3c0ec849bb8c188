/*
 * Adds no members to SiteStylesPopulator; its place among populators comes from the inherited
 * order.
 */
package com.torneno.sites.backend.derivedStyles;

public class HeaderBarBackgroundColorPopulator extends SiteStylesPopulator {
}
