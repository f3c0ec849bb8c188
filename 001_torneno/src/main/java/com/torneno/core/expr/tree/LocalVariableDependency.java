/*
 * Represents a dependency on a local variable, optionally narrowed by a chain of string selection
 * indices. It converts to and from an ImmutableDictionary under ID_KEY and SELECTION_KEY.
 * buildContextReference turns it into a reference against a given context, composing a select over
 * the variable when indices are present.
 */
package com.torneno.core.expr.tree;

import com.torneno.core.data.ContextReference;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.IdReferable;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.Arrays;

/**
 * Describes a local variable dependency: a base variable id and an optional selection path into it.
 */
public final class LocalVariableDependency {

    /*
     * These are the keys under which the ImmutableDictionary will contain the LocalVariableDependency.
     */
    public static final String ID_KEY = "id";
    public static final String SELECTION_KEY = "select";

    private final Id baseDependency;
    /**
     * Null means no selection. buildContextReference treats null and an empty array the same way.
     */
    private final String[] selectIndices;

    private LocalVariableDependency(final Id baseDependency, final String[] selectIndices) {
        this.baseDependency = baseDependency;
        this.selectIndices = selectIndices;
    }

    public static LocalVariableDependency buildLocalVariableDependency(final Id baseDependency) {
        return new LocalVariableDependency(baseDependency, null);
    }

    /**
     * The varargs array is stored as passed, so a caller that passes its own array shares it with
     * this object.
     */
    public static LocalVariableDependency buildLocalVariableDependency(
            final Id baseDependency, final String... selection) {
        return new LocalVariableDependency(baseDependency, selection);
    }

    /**
     * The presence of SELECTION_KEY alone picks the branch. The casts expect the id entry to hold
     * an Id and the selection entry to hold a String[].
     */
    public static LocalVariableDependency buildLocalVariableDependency(final ImmutableDictionary map) {
        if (map.containsKey(SELECTION_KEY)) {
            return new LocalVariableDependency(
                    (Id) map.getValue(ID_KEY).getValue(), (String[]) map.getValue(SELECTION_KEY).getValue());
        } else {
            return new LocalVariableDependency((Id) map.getValue(ID_KEY).getValue(), null);
        }
    }

    /**
     * Always writes both keys, even when selectIndices is null. A dictionary made here therefore
     * always takes the SELECTION_KEY branch when read back.
     */
    public ImmutableDictionary toImmutableDictionary() {
        return new ImmutableDictionary(
                new String[] {ID_KEY, SELECTION_KEY},
                new Value[] {Type.ID_REFERENCE.valueOf(baseDependency), Type.LIST_OF_STRING.valueOf(selectIndices)});
    }

    public ContextReference buildContextReference(final AppianScriptContext context) {
        final IdReferable idReferable = new IdReferable(baseDependency, context);
        final ContextReference contextRefToReturn;
        // For example, indices {"a", "b"} become a select by the string values "a" then "b" over
        // the variable's IdReferable.
        if (selectIndices != null && selectIndices.length != 0) {
            final Value[] selections =
                    Arrays.stream(selectIndices).map(Type.STRING::valueOf).toArray(Value[]::new);
            contextRefToReturn = new ContextReference(Select.SelectReferable.composeReferable(idReferable, selections), context);
        } else {
            contextRefToReturn = new ContextReference(idReferable, context);
        }
        return contextRefToReturn;
    }

}
