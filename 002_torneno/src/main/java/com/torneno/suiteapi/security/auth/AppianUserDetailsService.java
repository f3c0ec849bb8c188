/*
 * Declares an empty class with no fields, constructors or methods.
 */
package com.torneno.suiteapi.security.auth;

public class AppianUserDetailsService {
}
