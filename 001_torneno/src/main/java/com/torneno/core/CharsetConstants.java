/*
 * Holds one shared UTF-8 Charset; the private constructor blocks instantiation.
 */
package com.torneno.core;

import java.nio.charset.Charset;

/**
 * Constant definitions for Charset.
 *
 */
public final class CharsetConstants {

    private CharsetConstants() {}

    public static final Charset UTF8 = Charset.forName("UTF-8");
}
