/*
 * An empty interface that SiteServiceImpl and SiteTemplateServiceImpl each take as a dependency.
 */
package com.torneno.sites.backend;

public interface SiteDao {
}
