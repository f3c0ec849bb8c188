/*
 * Immutable flag set, fixed at construction, that tells KeysOptimized whether key matching is case
 * sensitive, whether an empty key is allowed and whether instances may be shared through
 * interning. With no flags, the no-argument constructor gives case-insensitive uniqueness, rejects
 * empty keys and leaves sharing on.
 */
package com.torneno.core.expr.portable;

import java.util.EnumSet;

public final class KeysConfig {
    private final EnumSet<KeysConfigAttr> config;

    public static enum KeysConfigAttr {
        CASE_SENSITIVE,
        ALLOW_EMPTY,
        DISABLE_SHARING,
    }

    private KeysConfig(EnumSet<KeysConfigAttr> config) {
        this.config = config;
    }

    public KeysConfig() {
        this(EnumSet.noneOf(KeysConfigAttr.class));
    }

    public KeysConfig(KeysConfigAttr onlyAttr) {
        this(EnumSet.of(onlyAttr));
    }

    public KeysConfig(KeysConfigAttr firstAttr, KeysConfigAttr secondAttr) {
        this(EnumSet.of(firstAttr, secondAttr));
    }

    public KeysConfig(KeysConfigAttr firstAttr, KeysConfigAttr secondAttr, KeysConfigAttr thirdAttr) {
        this(EnumSet.of(firstAttr, secondAttr, thirdAttr));
    }

    public boolean isCaseSensitive() {
        return config.contains(KeysConfigAttr.CASE_SENSITIVE);
    }

    public boolean isAllowingEmpty() {
        return config.contains(KeysConfigAttr.ALLOW_EMPTY);
    }

    /**
     * Sharing is on unless DISABLE_SHARING is present, which is the opposite polarity to the other
     * two flags.
     */
    public boolean isShared() {
        return !config.contains(KeysConfigAttr.DISABLE_SHARING);
    }
}
