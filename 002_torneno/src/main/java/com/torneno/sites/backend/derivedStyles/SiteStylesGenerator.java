/*
 * An empty interface, implemented by SiteStylesGeneratorImpl and taken by SiteServiceImpl.
 */
package com.torneno.sites.backend.derivedStyles;

public interface SiteStylesGenerator {
}
