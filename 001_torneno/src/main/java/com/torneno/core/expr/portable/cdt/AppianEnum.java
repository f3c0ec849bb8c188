package com.torneno.core.expr.portable.cdt;

/**
 * An enumerated system type whose values are the names of its constants.
 */
public interface AppianEnum {
    String name();

    /**
     * The value stored for this constant: its name, case included.
     */
    default String value() {
        return name();
    }
}
