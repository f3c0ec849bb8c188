/*
 * Zips any number of list arguments into a list of variants: entry i of the result is a list whose
 * slot j holds element i of argument j. Every element is cast to one condensed element type. Where
 * a shorter list runs out, its slot gets that type's null, so the result is as long as the longest
 * argument.
 */
package com.torneno.core.expr.fn.looping;

import com.torneno.core.data.Variant;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.EvaluationEnvironmentType;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.portable.Condense;
import com.torneno.core.expr.portable.PortableArray;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.Set;

public class Merge extends LoopingFunction {
    public static final String FN_NAME = "merge";
    public static final Id FN_ID = new Id(Domain.FN, FN_NAME);

    @Override
    public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) throws ScriptException {
        int targetSize = 0;
        final Value[] lists = value;
        final int listsLength = lists.length;
        final Type<?>[] types = new Type<?>[listsLength];
        for (int i = 0; i < listsLength; i++) {
            Value<?> list = lists[i];
            // A null argument or any non-list argument, a scalar for example, makes the whole call
            // fail.
            if (list.isNull() || !list.getType().isListType()) {
                throw new IllegalArgumentException("Only list arguments are allowed");
            }
            types[i] = list.getType().typeOf();
            // The result length is the longest input, so lists of lengths 3 and 1 give 3 entries.
            targetSize = Math.max(targetSize, list.getLength());
        }
        // The element types of all arguments are condensed to one type, so each inner list can be
        // built as one typed array of listsLength slots.
        final Type<?> condensedType = Condense.condenseType(types);
        Variant[] merged = new Variant[targetSize];
        for (int i = 0; i < merged.length; i++) {
            Object mergedValue = condensedType.newArray(listsLength);
            for (int j = 0; j < listsLength; j++) {
                Value<?> list = lists[j];
                int length = list.getLength();
                // Argument j is too short for position i, so its slot gets the condensed null.
                // With lengths 3 and 1, entries 1 and 2 hold null in slot 1.
                if (length <= i) {
                    PortableArray.set(mergedValue, j, condensedType.nullOf());
                } else {
                    Object sourceObject = list.getElementAt(i);
                    // The raw stored element is first rewrapped as a value of its own list's
                    // element type, because castStorage works on values.
                    Value<?> sourceValue = list.getType().typeOf().valueOf(sourceObject);
                    Object element = condensedType.castStorage(sourceValue, context);
                    PortableArray.set(mergedValue, j, element);
                }
            }
            // Each inner list is stored as a Variant so that all of them fit in one list of
            // variants.
            merged[i] = new Variant(condensedType.listOf().valueOf(mergedValue));
        }
        return Type.LIST_OF_VARIANT.valueOf(merged);
    }

    @Override
    public Set<EvaluationEnvironmentType> getSupportedEvaluationEnvironmentTypes() {
        return EvaluationEnvironmentType.SUPPORTED_EVERYWHERE;
    }

    @Override
    public final boolean isSystemOnly() {
        return false;
    }
}
