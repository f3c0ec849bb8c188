/*
 * An empty interface implemented by SiteTemplateServiceImpl; it declares no methods.
 */
package com.torneno.sites.backend;

public interface SiteTemplateService {
}
