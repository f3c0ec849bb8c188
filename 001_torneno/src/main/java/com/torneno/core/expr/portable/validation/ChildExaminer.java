/*
 * Searches an object graph for a record of a given type below the top-level object. Records and
 * other field-addressable objects are searched through their fields. Object arrays are searched
 * element by element, and variants through their wrapped value. The search stops at the first
 * match. The top-level object is never compared itself, because the public entry passes init as
 * true and every recursive call passes false.
 */
package com.torneno.core.expr.portable.validation;

import com.torneno.core.data.FieldAddressable;
import com.torneno.core.data.Record;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.portable.Value;

import java.util.List;

import javax.xml.namespace.QName;

public class ChildExaminer {

  /**
   * Determine whether an Object has a nested field of a specific type.
   * @param examine the thing to be examined for an embedded child.
   */
  protected boolean containsChildType(Object examine, QName childType) {
    return containsChildType(examine, true, childType);
  }

  private boolean containsChildType(Object examine, boolean init, QName childType) {
    // Null values, and objects of any type not handled below, end that branch with false.
    if(examine == null) {
      return false;
    }
    if(examine instanceof FieldAddressable) {
      if(!init && (examine instanceof Record)) {
        if(childType.equals(((Record) examine).getType().getQName())) {
          return true;
        }
      }
      FieldAddressable fa = (FieldAddressable) examine;
      List<Value> fields = fa.getFieldsAsList();
      if(fields != null) {
        for(Value field : fields) {
          if(containsChildType(field.getValue(), false, childType)) {
            return true;
          }
        }
      }
    }

    if(examine instanceof Object[]) {
      Object[] array = (Object[]) examine;
      for(Object element : array) {
        if(containsChildType(element, false, childType)) {
          return true;
        }
      }
    }

    if(examine instanceof Variant) {
      Variant variant = (Variant) examine;
      return containsChildType(variant.getValue(), false, childType);
    }

    return false;
  }

}
