/*
 * An empty interface implemented by CustomBrandingServiceImpl.
 */
package com.torneno.suite.cfg;

public interface CustomBrandingService {
}
