/*
 * Gathers the hidden local-variable dependencies reported during assignment into a concurrent set,
 * so that reports can arrive from several threads and duplicates collapse.
 */
package com.torneno.core.expr.tree;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class LocalVariablesAssignmentDependencyListener {

    private final Set<LocalVariableDependency> hiddenDependencies = ConcurrentHashMap.newKeySet();

    public void onNewHiddenDependencyFound(LocalVariableDependency dependencyId) {
        hiddenDependencies.add(dependencyId);
    }

    public Set<LocalVariableDependency> getHiddenDependencies() {
        return hiddenDependencies;
    }
}
