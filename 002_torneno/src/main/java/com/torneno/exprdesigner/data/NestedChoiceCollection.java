package com.torneno.exprdesigner.data;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.type.cdt.NestedChoice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An ordered list of choices for a variable picker, each a value of the system type NestedChoice.
 */
public class NestedChoiceCollection {

  private final List<Value<?>> choices = new ArrayList<>();

  public NestedChoiceCollection add(Value<?> choice) {
    choices.add(choice);
    return this;
  }

  /**
   * Appends every choice of the other collection, in its order.
   */
  public NestedChoiceCollection addAllFromCollection(NestedChoiceCollection other) {
    choices.addAll(other.choices);
    return this;
  }

  public List<Value<?>> getChoices() {
    return Collections.unmodifiableList(choices);
  }

  public boolean isEmpty() {
    return choices.isEmpty();
  }

  /**
   * @return the choices as a list of NestedChoice
   */
  @SuppressWarnings("unchecked")
  public Value<?> toValue() {
    Type itemType = Type.getType(NestedChoice.QNAME);
    Object[] storage = itemType.newArray(choices.size());
    for (int i = 0; i < storage.length; i++) {
      storage[i] = choices.get(i).getValue();
    }
    return itemType.listOf().valueOf(storage);
  }
}
