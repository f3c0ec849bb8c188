package com.torneno.object.selector;

import com.torneno.core.data.Record;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.portable.Value;

import java.util.ArrayList;
import java.util.List;

/**
 * One part of a selection of objects: a labelled value of the list of LabelValue records that
 * selects them (such as "id" with the ids, or "selection" marking the list as a selection).
 */
public class Select {
  private final String label;
  private final Value value;

  public Select(String label, Value value) {
    this.label = label;
    this.value = value;
  }

  public String getLabel() {
    return label;
  }

  public Value getValue() {
    return value;
  }

  /**
   * The parts of the selections, each selection a list of LabelValue records, in their order.
   */
  public static List<Select> getSelector(Value[] selections) {
    List<Select> selectors = new ArrayList<Select>();
    for (Value selection : selections) {
      Object[] records = (Object[]) selection.getValue();
      for (Object record : records) {
        Value value = ((Record) record).getValue("value");
        while (value != null && value.getValue() instanceof Variant) {
          value = (Variant) value.getValue();
        }
        selectors.add(new Select(String.valueOf(((Record) record).getValue("label").getValue()), value));
      }
    }
    return selectors;
  }
}
