/*
 * Implements the memberless interface.
 */
package com.torneno.common.net;

/**
 * Adds no members of its own.
 */
public class MimeTypeMapImpl implements MimeTypeMap {
}
