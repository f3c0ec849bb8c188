package com.torneno.core.expr.evolution;

/**
 * Each call to startingWithRule creates a fresh chain. andCurrentVersion returns that same chain
 * without copying it.
 */
public final class RuleVersionChainBuilder {
    private VersionChain versionChain;

    private RuleVersionChainBuilder(VersionSpec originalVersionSpec) {
        versionChain = new VersionChain(originalVersionSpec);
    }

    /**
     * Prepares to build a {@link VersionChain} starting with a specific version of the named Rule.
     * This specific version can be any valid version label - {@code 1.0}, {@code 2.0},
     * {@code 3.0}, etc.
     * <p>
     * Use this builder if you know exactly what version of the Rule this {@code VersionChain} should
     * start with. Example usage:
     * <pre>
     * {@code
     *      versionChain = RuleVersionChainBuilder
     *                          .startingWithRule("93a74e77-f181-8b94-9780-5bb0d90d01f9", "getSystemRecordData", "1.0")
     *                          .then("9dec16bf-b349-87f4-7fe7-921bd7b7d6f7", "getSystemRecordData", "2.0")
     *                          .andCurrentVersion("a74652cd-cfb3-8d81-dbce-76963de07c02", "getSystemRecordData");
     * }
     * </pre>
     */
    public static RuleVersionChainBuilder startingWithRule(String uuid, String canonicalName, String version) {
        // Each spec carries its own uuid, so every version in a chain may point to a different
        // rule.
        return new RuleVersionChainBuilder(VersionSpec.forRuleVersion(uuid,canonicalName, version));
    }

    /**
     * Appends a {@link VersionSpec} containing a specific version of a Rule. See
     * {@link #startingWithRule(String, String, String)} for more details.
     */
    public RuleVersionChainBuilder then(String uuid, String canonicalName, String version) {
        // A duplicate version throws IllegalArgumentException, and the chain is left unchanged.
        versionChain.add(VersionSpec.forRuleVersion(uuid, canonicalName, version));
        return this;
    }

    /**
     * Appends a {@link VersionSpec} containing the current, latest version of a Rule.
     */
    public VersionChain andCurrentVersion(String uuid, String canonicalName) {
        // Closes the chain with the current version, giving it at least the two entries that
        // getVersionSpecs requires.
        versionChain.add(VersionSpec.forCurrentVersionOfRule(uuid,canonicalName));
        return versionChain;
    }
}
