/*
 * Declares a marker interface with no methods, implemented by UriTemplateScannerImpl.
 */
package com.torneno.uritemplates;

public interface UriTemplateScanner {
}
