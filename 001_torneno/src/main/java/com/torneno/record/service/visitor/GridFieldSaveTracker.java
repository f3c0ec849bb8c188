/*
 * Records the save links of one variable: which ids it was assigned from, which ids it was
 * assigned to, and whether the row value is among its sources. Trackers are merged by union, and
 * ids can be removed or renamed when a parameter is replaced by the variable bound to it.
 */
package com.torneno.record.service.visitor;

import com.torneno.core.expr.Id;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class GridFieldSaveTracker {
    private final Set<Id> saveTargets;
    private final Set<Id> saveSources;
    private boolean fvRowIsSaveSource;

    {
        // Concurrent key sets have weakly consistent iterators, so changing one of these sets
        // during a loop over it does not throw ConcurrentModificationException.
        saveTargets = ConcurrentHashMap.newKeySet();
        saveSources = ConcurrentHashMap.newKeySet();
        fvRowIsSaveSource = false;
    }

    public GridFieldSaveTracker mergeSaveTracker(GridFieldSaveTracker toMerge) {
        saveTargets.addAll(toMerge.saveTargets);
        saveSources.addAll(toMerge.saveSources);
        // The row-value flag is sticky: once either tracker has it, the merged tracker keeps it.
        fvRowIsSaveSource = fvRowIsSaveSource || toMerge.fvRowIsSaveSource;

        return this;
    }

    public void removeIdSaveRelationships(Id id) {
        saveTargets.remove(id);
        saveSources.remove(id);
    }

    /**
     * oldId is replaced by newId only in the sets that actually held oldId. For example, sources
     * {x} with swap(x, y) becomes {y}, and targets without x are left as they are.
     */
    public void swapIdSaveRelationShips(Id oldId, Id newId) {
        if (saveTargets.remove(oldId)) {
            saveTargets.add(newId);
        }

        if (saveSources.remove(oldId)) {
            saveSources.add(newId);
        }
    }

    public Set<Id> getSaveTargets() {
        return saveTargets;
    }

    public Set<Id> getSaveSources() {
        return saveSources;
    }

    public boolean isFvRowSaveSource() {
        return fvRowIsSaveSource;
    }

    public void markFvRowIsSaveSource() {
        fvRowIsSaveSource = true;
    }
}
