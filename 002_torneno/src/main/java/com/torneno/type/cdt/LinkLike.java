package com.torneno.type.cdt;

/**
 * A hypermedia control of an interface: something the client follows like a link.
 */
public interface LinkLike {
}
