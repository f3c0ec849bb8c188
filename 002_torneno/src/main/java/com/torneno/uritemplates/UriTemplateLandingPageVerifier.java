/*
 * Declares a marker interface with no methods, implemented by UriTemplateLandingPageVerifierImpl.
 */
package com.torneno.uritemplates;

public interface UriTemplateLandingPageVerifier {
}
