package com.torneno.core.expr.evolution;

import com.torneno.core.expr.Domain;

/**
 * Builds one VersionChain per builder instance. andCurrentVersion returns the builder's own chain
 * without copying it, so a later then() call would also change that chain.
 */
public final class FunctionVersionChainBuilder {
    private VersionChain versionChain;

    private FunctionVersionChainBuilder(VersionSpec originalVersionSpec) {
        versionChain = new VersionChain(originalVersionSpec);
    }

    /**
     * Given a {@link Domain} and unqualified function name, prepares to build a {@link VersionChain}
     * starting with a specific version of the named function. This specific version can be any valid
     * version label - {@code 1.0}, {@code 2-deprecated}, {@code 3-enterprise}, etc.
     * <p>
     * Use this builder if you know exactly what version of the function this {@code VersionChain}
     * should start with. Example usage:
     * <pre>
     * {@code
     *      versionChain = FunctionVersionChainBuilder
     *                          .startingWithFunction(Domain.SYS, "currentDatetime", "1")
     *                          .then(SYS, "currentDatetime", "1-deprecated")
     *                          .then(SYS, "currentDatetime", "2")
     *                          .then(SYS, "currentDatetime", "2-deprecated")
     *                          .andCurrentVersion(SYS, "currentDatetime");
     * }
     * </pre>
     */
    public static FunctionVersionChainBuilder startingWithFunction(Domain domain, String canonicalName, String version) {
        return new FunctionVersionChainBuilder(VersionSpec.forFunctionVersion(domain, canonicalName, version));
    }

    /**
     * Given a {@link Domain} and unqualified function name, prepares to build a {@link VersionChain}
     * starting with a <em>deprecated</em> version of the named function, without a specific version label.
     */
    public static FunctionVersionChainBuilder startingWithDeprecatedFunction(Domain domain, String canonicalName) {
        // The starting spec has no explicit version label.
        return new FunctionVersionChainBuilder(VersionSpec.forDeprecatedVersionOfFunction(domain, canonicalName));
    }

    /**
     * Given a version label, appends a {@link VersionSpec} for a specific version of the named function.
     * This specific version can be any valid version label - {@code 1.0}, {@code 2-deprecated},
     * {@code 3-enterprise}, etc. See {@link #startingWithFunction(Domain, String, String)} for
     * more details.
     */
    public FunctionVersionChainBuilder then(Domain domain, String canonicalName, String version) {
        // Throws IllegalArgumentException if a spec with the same version was already added, and
        // leaves the chain unchanged.
        versionChain.add(VersionSpec.forFunctionVersion(domain, canonicalName, version));
        return this;
    }

    /**
     * Appends a {@link VersionSpec} containing the current, latest version of a Function.
     */
    public VersionChain andCurrentVersion(Domain domain, String canonicalName) {
        // After this call the chain has at least two entries, which getVersionSpecs requires.
        versionChain.add(VersionSpec.forCurrentVersionOfFunction(domain, canonicalName));
        return versionChain;
    }
}
