/*
 * Declares no methods; ActionRequestFactoryImpl takes an instance of it as a dependency.
 */
package com.torneno.uidesigner;

public interface UiSourceFactory {
}
