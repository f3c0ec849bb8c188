/*
 * Declares no methods; PasswordVerifierImpl implements it, and UiSourceFactoryImpl takes one.
 */
package com.torneno.uidesigner;

public interface PasswordVerifier {
}
