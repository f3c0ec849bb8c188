/*
 * Declares no methods; ActionRequestFactoryImpl in this package implements it.
 */
package com.torneno.uidesigner;

public interface ActionRequestFactory {
}
