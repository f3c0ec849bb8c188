package com.torneno.core.expr.evolution;

import com.torneno.core.expr.Domain;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * An ordered list of specs, starting from the spec given to the constructor. The base name, domain
 * and uuid always come from that starting spec.
 */
public class VersionChain {
    private final String baseName;
    private final Domain originalDomain;
    private final String originalUuid;
    private final List<VersionSpec> versionSpecs;
    private final Set<String> uniqueVersions;

    /**
     * Instantiates a new {@code VersionChain} using the given {@code VersionSpec} as the starting
     * point for the chain. This {@code VersionSpec} should refer to a non-current version of a
     * function or rule.
     */
    public VersionChain(VersionSpec originalVersionSpec) {
        baseName = originalVersionSpec.getName();
        originalDomain = originalVersionSpec.getDomain();
        originalUuid = originalVersionSpec.getUuid();
        // The singleton list is immutable, so it is copied into a LinkedList to let add() append.
        versionSpecs = new LinkedList<>(Collections.singletonList(originalVersionSpec));
        uniqueVersions = new HashSet<>();
    }

    /**
     * Appends a new {@code VersionSpec} to the chain of {@code VersionSpec}s. This new
     * {@code VersionSpec} may refer to a non-current version of a function or rule,
     * or it can refer to a "current" version.
     * @param newVersionSpec the {@code VersionSpec} to append to the chain
     * @return this VersionChain, with new {@code VersionSpec} appended
     * @throws IllegalArgumentException if a {@code VersionSpec} with the same version was already appended
     */
    public VersionChain add(VersionSpec newVersionSpec) {
        // Set.add returns false for a duplicate version. Checking before the append keeps a failed
        // add from changing the list.
        if (!uniqueVersions.add(newVersionSpec.getVersion())) {
            throw new IllegalArgumentException("Versions must be unique within a single version chain");
        }
        versionSpecs.add(newVersionSpec);
        return this;
    }

    public String getBaseName() {
        return baseName;
    }

    public Domain getOriginalDomain() {
        return originalDomain;
    }

    public String getOriginalUuid() {
        return originalUuid;
    }

    /**
     * @return A non-null, unmodifiable list of VersionSpec objects comprising this version chain
     * @throws IllegalArgumentException if the chain has fewer than two entries
     */
    public List<VersionSpec> getVersionSpecs() {
        int numVersionSpecs = versionSpecs.size();
        // A chain holding only its starting spec is rejected here, when it is read, not when it is
        // built.
        if (numVersionSpecs < 2) {
            throw new IllegalArgumentException("VersionChain must have at least two entries");
        }
        // The returned view is read-only, but later add() calls are still visible through it.
        return Collections.unmodifiableList(versionSpecs);
    }
}
