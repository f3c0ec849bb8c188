/*
 * Declares an empty class that several validators take through their constructors.
 */
package com.torneno.uidesigner.conf.validation.opaqueid;

public class OpaqueIdMakerDriver {
}
