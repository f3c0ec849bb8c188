/*
 * Carries the outcome of one looping step: an Action tag and either one value or, for a final
 * result, a list of values. Instances come only from the static factories. Every instance
 * therefore has a non-null action and at most one payload field set, and skip() always hands back
 * the same instance. Callers read the tag with getOutputType or isFinalOutput, and asValue turns a
 * result into one script value.
 */
package com.torneno.core.expr.fn.looping;

import com.torneno.core.data.Variant;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;
import com.google.common.base.Preconditions;

import java.lang.reflect.Array;
import java.util.List;

class Output {

  enum Action {COLLECT, PIPE, SKIP, RESULT};
  
  /**
   * Shared by every skip() call; its fields are final and both payloads are null, so one instance
   * serves all skips.
   */
  private static Output SKIP = new Output (Action.SKIP);
  private final Value<?> scalarResult;
  private final List<Value<?>> listResult;
  private final Action outputType;
  
  public static Output pipe(Value<?> partialOutput) {
    return new Output(Action.PIPE, partialOutput);
  }
  
  public static Output collect (Value<?> partialOutput) {
    return new Output(Action.COLLECT, partialOutput);
  }
  
  public static Output result (Value<?> finalOutput) {
    return new Output(Action.RESULT, finalOutput);
  }
  
  public static Output result (List<Value<?>> finalOutput) {
    return new Output(finalOutput);
  }
  
  public static Output skip () {
    return SKIP;
  }
  
  private Output (Action outputType) {
    this(outputType, (Value<?>) null);
  }
  
  private Output (Action outputType, Value<?> result) {
    Preconditions.checkNotNull(outputType);
    this.scalarResult = result;
    this.listResult = null;
    this.outputType = outputType;
  }
  
  /**
   * The list form of RESULT leaves scalarResult null, which is how asValue tells the two forms
   * apart.
   */
  private Output (List<Value<?>> result) {
    Preconditions.checkNotNull(result);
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
  
  boolean isFinalOutput () {
    return Action.RESULT == outputType;
  }
  
  @SuppressWarnings("unchecked") // implementation knows the internal type matches
  Value<?> asValue(Session session) throws InvalidTypeException {
    if (scalarResult!=null) {
      // A scalar whose type is a variant is unwrapped to the value it holds; any other scalar is
      // returned as is.
      return scalarResult.getType().isVariant()?(Value<?>)scalarResult.getValue():scalarResult;
    }
    // For the list form, condenseValueType finds one type covering all elements. If that type is a
    // list type, each element is wrapped in a Variant and a list of variants is returned.
    // Otherwise condenseList merges the elements using the session.
    Type<?> type = Type.condenseValueType (listResult);
    if (type.isListType()) {
      Variant[] asVariants = new Variant[listResult.size()];
      int i = 0;
      for (Value<?> val:listResult) {
        Array.set(asVariants, i++, new Variant(val));
      }
      return Type.LIST_OF_VARIANT.valueOf( asVariants );
    }
    return Value.condenseList(listResult.toArray(new Value[listResult.size()]), session);
  }
}
