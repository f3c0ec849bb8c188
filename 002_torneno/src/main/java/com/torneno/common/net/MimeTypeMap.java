/*
 * Declares an interface with no members.
 */
package com.torneno.common.net;

/**
 * Has no methods, so a reference typed with it offers nothing to call.
 */
public interface MimeTypeMap {
}
