package com.torneno.core.expr.fn.looping;

import com.torneno.core.data.Variant;
import com.torneno.core.expr.portable.Condense;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.util.PortablePreconditions;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

import java.util.List;

/**
 * Result of one loop step. The Action tells the loop whether to collect, pipe, skip or finish, and
 * the value it carries goes with it.
 */
final class Output {

    enum Action {
        COLLECT, // add the partial output to the list result results
        PIPE, // use the partial output as input to the next loop iteration
        SKIP, // do not add anything to the output list
        RESULT; // return output as the final value directly
    }

    // singleton instances of reused Outputs
    private static Output SKIP = new Output(Action.SKIP);

    private final Value<?> scalarResult;
    private final List<Value<?>> listResult;
    private final Action outputType;

    public static Output pipe(Value<?> partialOutput) {
        return new Output(Action.PIPE, partialOutput);
    }

    public static Output collect(Value<?> partialOutput) {
        return new Output(Action.COLLECT, partialOutput);
    }

    public static Output result(Value<?> finalOutput) {
        return new Output(Action.RESULT, finalOutput);
    }

    /**
     * Holds a list of per-item results, which asValue condenses into a single value.
     */
    public static Output result(List<Value<?>> finalOutput) {
        return new Output(finalOutput);
    }

    /**
     * SKIP carries no value and all fields are final, so one shared instance serves every call.
     */
    public static Output skip() {
        return SKIP;
    }

    private Output(Action outputType) {
        this(outputType, null);
    }

    /**
     * result may be null here; only the action is required.
     */
    private Output(Action outputType, Value<?> result) {
        PortablePreconditions.checkNotNull(outputType);

        this.scalarResult = result;
        this.listResult = null;
        this.outputType = outputType;
    }

    private Output(List<Value<?>> result) {
        PortablePreconditions.checkNotNull(result);

        this.listResult = result;
        this.scalarResult = null;
        this.outputType = Action.RESULT;
    }

    Action getOutputType() {
        return outputType;
    }

    Value<?> getPartialOutput() {
        return scalarResult;
    }

    boolean isFinalOutput() {
        return Action.RESULT == this.outputType;
    }

    /**
     * A Variant scalar is unwrapped to its inner value. A list result is condensed instead.
     */
    Value<?> asValue(Session session) throws InvalidTypeException {
        if (this.scalarResult != null) {
            if (this.scalarResult.getType().isVariant()) {
                return (Value<?>) this.scalarResult.getValue();
            } else {
                return this.scalarResult;
            }
        } else {
            final Type<?> type = Condense.condenseValueType(this.listResult);

            if (type.isListType()) {
                // If we're condensing to a list type, we don't need to be particularly smart about whether
                // the underlying lists have the same depth. We know we have a list of Variants, so we
                // can just pass everything through as Variants.

                Variant[] asVariants = new Variant[this.listResult.size()];

                int i = 0;
                for (Value<?> val : this.listResult) {
                    asVariants[i++] = new Variant(val);
                }

                return Type.LIST_OF_VARIANT.valueOf(asVariants);
            } else {
                // For a non-list condensed type, condenseList builds one list from all results.
                return Condense.condenseList(this.listResult.toArray(new Value[this.listResult.size()]), session);
            }
        }
    }
}
