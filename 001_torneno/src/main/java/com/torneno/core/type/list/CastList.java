package com.torneno.core.type.list;

import com.torneno.core.Data;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.portable.PortableArray;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.type.Cast;
import com.torneno.core.type.RecordMapCastUtil;
import com.torneno.core.type.TypeException;
import com.torneno.core.type.dictionary.CastRecordMapListToDictionaryOrMapList;
import com.torneno.core.type.list_of_recordmap.CastFieldAddressableList;
import com.torneno.core.type.record.CastRecordMapListToCdtList;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

import java.util.ArrayList;

/**
 * cdt list -> target Type casting
 *      cdt list (Object[]) -> cdt list (Object[]) (identity)
 *      cdt list (Object[]) -> variant list (java.reflect.Array)
 *      cdt list (Object[]) -> union list (java.reflect.Array)
 *
 * variant list -> target type casting
 *      variant list (java.reflect.Array) -> cdt list (Object[])
 *       // variant list (java.reflect.Array) -> variant list (java.reflect.Array)  (identity)
 *      variant list (java.reflect.Array) -> union list (java.reflect.Array)
 *
 * union list (java.reflect.Array)  -> target type casting
 *      union list (java.reflect.Array)  -> cdt list (Object[])
 *       // union list (java.reflect.Array)  -> variant list (java.reflect.Array)  (identity)
 *       // union list (java.reflect.Array)  -> union list (java.reflect.Array)    (identity)
*/

public class CastList  extends Cast {

  /**
   * Null in gives null out. Object[] lists are indexed directly; any other array form is read
   * through PortableArray.
   */
  @Override
  public <T> T cast(Type<T> to, Type from, Object listValue, Session session) throws InvalidTypeException {
    if (listValue == null) {
      return null;
    }
    if (listValue instanceof Object[]) {  // cdt lists are handled without reflection
      return castObjectArray(to, from, (Object[])listValue, session);
    }
    return castReflection(to, from, listValue, session);
  }

  /**
   * Checks run in a fixed order: same type, empty, variant target, union target, record-map cases,
   * then a per-element general cast. The result length can differ from the input because elements
   * may be dropped or expanded.
   */
  private <T> T castObjectArray(Type<T> to, Type from, Object[] listValue, Session session) throws InvalidTypeException {
    final Type tTypeOf = to.typeOf();
    final Type fTypeOf = from.typeOf();
    // Identical element types return the same array instance, so the caller shares it with the
    // source.
    if (tTypeOf.equals(fTypeOf)) {  //String16 -> String16
      return (T)listValue;
    }
    final int length = listValue.length;
    if (0 == length) {
      // Empty input gives an empty array of the target type rather than null.
      return (T)tTypeOf.newArray(0);
    }
    Type tBase = tTypeOf.getBase();   // variant, union or some other
    if (Type.VARIANT.equals(tBase)) {
      // Variant and union lists already hold Variant elements, so the array is returned unchanged.
      if (Type.VARIANT.equals(fTypeOf) || Type.UNION.equals(fTypeOf)) {  // no conversion for variant -> variant or union -> variant
        return (T)listValue;
      }
      // Each element is wrapped with the source type, e.g. a 3-item list becomes 3 variants of
      // that type.
      Variant[] result = new Variant[length];
      for (int i = 0; i < length; i++) {
        result[i] = new Variant(fTypeOf.valueOf(listValue[i]));
      }
      return (T)result;
    }
    if (Type.UNION.equals(tBase)) {
      Type[] unionTypes = tTypeOf.unionTypes();
      for (Type unionType : unionTypes) {
        // When the source type is one member of the union, each element is wrapped as a Variant
        // carrying that type.
        if (fTypeOf.equals(unionType)) {  // this is a union-X -> variant-X conversion
          Variant[] result = new Variant[length];
          for (int i = 0; i < length; i++) {
            result[i] = new Variant(fTypeOf.valueOf(listValue[i]));
          }
          return (T)result;
        }
      }
      Type fBase = fTypeOf.getBase();
      // A source that is neither variant nor union gives an empty result here, not an error.
      if (!Type.VARIANT.equals(fBase) && !Type.UNION.equals(fBase)) { // we are not casting list of variant list or list of union type, so likely a list of an individual type - so any conversion will fail
        return (T)tTypeOf.newArray(0);
      }
      // A single null element rejects the whole list before any conversion starts.
      for (Object element : listValue) {
        if (null == element) { // list has a null in it, can't convert null to union type
          throw new TypeException("Cannot cast list to list of union containing a null");
        }
      }
      ArrayList result = new ArrayList();
      // The list-of forms of each union member let a variant holding such a list be flattened into
      // the result.
      Type[] listOfUnionTypes = new Type[unionTypes.length];
      for (int i = 0; i < unionTypes.length; i++) {
        listOfUnionTypes[i] = unionTypes[i].listOf();
      }
      listElement:
      for (Object element : listValue) {
        try {
          if (null == element) {  // list has a null in it, can't convert null to union inputType
            result.add(null); // add a null to convert the list to list of union
            continue listElement;
          }
          Variant v = (Variant)element;
          Type ftype = v.getType();
          Object vvalue = v.getValue();
          // Nested variants are unwrapped until a check matches. An element that matches nothing
          // is dropped.
          for (;;) {
            if (null == ftype) { // variant is a null in it, can't convert null to union inputType
              result.add(null); // add a null to convert the list to list of union
              continue listElement;
            }
            // A value already of the target list type is added as is.
            if (ftype.equals(tTypeOf)) { // element type equals target inputType
              result.add(vvalue);
              continue listElement;
            }
            for (Type unionType : unionTypes) {
              if (ftype.equals(unionType)) {
                // The Variant itself is kept, so the union element still carries its member type.
                result.add(v);
                continue listElement;
              }
            }
            for (Type unionType : listOfUnionTypes) {
              if (ftype.equals(unionType)) {
                // Flattening: a variant holding a 2-item list of a member type adds 2 entries.
                Object[] vvalues = (Object[])vvalue;
                for (Object vvalue_element : vvalues) {
                  result.add(vvalue_element);
                }
                continue listElement;
              }
            }
            // Retry the same checks with the inner variant's type and value.
            if (vvalue instanceof Variant) {
              v = (Variant)vvalue;
              ftype = v.getType();
              vvalue = v.getValue();
              continue;
            }
            continue listElement;
          }
        } catch (Exception e) {
          // skip invalid entries in the list
        }
      }
      // Sized to the collected entries, which may be more or fewer than the input length.
      Object[] targetArray = tTypeOf.newArray(result.size());
      return (T)result.toArray(targetArray);
    }  // end of target inputType is union

    // check for special cases of casting between record maps and cdts, dictionaries and lists, and list of dictionary and list of cdts

    boolean fromIsRecordMapList = RecordMapCastUtil.isRecordMapList(from, listValue);
    // These cases are chosen from both types and the value, and the delegate receives the whole
    // list.
    if (fromIsRecordMapList && RecordMapCastUtil.isMapOrDictionaryList(to)) {
      // from Map or list to list of Map or list of dictionary
      CastRecordMapListToDictionaryOrMapList castRecordMapListToDictionaryOrMapList = new CastRecordMapListToDictionaryOrMapList();
      return castRecordMapListToDictionaryOrMapList.cast(to, from, listValue, session);
    } else if (fromIsRecordMapList && RecordMapCastUtil.isCdtList(to)) {
      // from Map or List to List of CDT
      CastRecordMapListToCdtList castRecordMapListToCdtList = new CastRecordMapListToCdtList();
      return castRecordMapListToCdtList.cast(to, from, listValue, session);
    } else if (RecordMapCastUtil.isRecordMapList(to) && RecordMapCastUtil.isCdtList(from, listValue)) {
      // from list of CDT to list of Map or List
      CastFieldAddressableList castFieldAddressableList = new CastFieldAddressableList();
      return castFieldAddressableList.cast(to, from, listValue, session);
    }
    /**
     * general case
     */
    if (length > 0) {
      ArrayList alist = new ArrayList(length);
      for (int i = 0; i < length; i++) {
        try {
          Object element = listValue[i];
          // Each element is cast to the whole list type, so one input element can yield zero, one
          // or several output entries.
          Object enlisted = (Object)Data.cast(to, fTypeOf, element, session);
          // E.g. an element cast to a 2-item Object[] adds 2 entries; an empty result adds
          // nothing.
          if (enlisted instanceof Object[]) {
            for (Object sourceElement : (Object[])enlisted) {
              alist.add(sourceElement);
            }
          } else if (enlisted != null) {
            int lengthOfEnlisted = PortableArray.getLength(enlisted);
            if (lengthOfEnlisted > 0) {
              for (int j = 0; j < lengthOfEnlisted; j++) {
                Object item = PortableArray.get(enlisted, j);
                alist.add(item);
              }
            }
          } else {
            // A null cast result keeps its position as the target type's null value.
            alist.add(tTypeOf.nullOf());  // convert to null of to type
          }
        } catch (Exception e) {
          // skip invalid entries in the list
        }
      }
      int alistLength = alist.size();
      // Written through PortableArray because newArray's result is handled here as a generic
      // array.
      Object r = tTypeOf.newArray(alistLength);
      for (int i = 0; i < alistLength; i++) {
        Object item = alist.get(i);
        // Null entries are not written, so that slot keeps the array's default.
        if (item != null) {
          PortableArray.set(r, i, item);
        }
      }
      return (T)r;
    }
    return (T)tTypeOf.newArray(0);
  }

  /**
   * Applies the same rules as castObjectArray to lists that are not Object[]. There are no
   * record-map cases on this path.
   */
  private <T> T castReflection(Type<T> to, Type from, Object listValue, Session session) throws InvalidTypeException {
    final Type tTypeOf = to.typeOf();
    final Type fTypeOf = from.typeOf();
    if (tTypeOf.equals(fTypeOf)) {  //String16 -> String16
      return (T)listValue;
    }

    final int length = PortableArray.getLength(listValue);
    if (0 == length) {
      return (T)tTypeOf.newArray(0);
    }

    Type tBase = tTypeOf.getBase();   // variant, union or some other
    if (Type.VARIANT.equals(tBase)) {
      if (Type.VARIANT.equals(fTypeOf) || Type.UNION.equals(fTypeOf)) {  // no conversion for variant -> variant or union -> variant
        return (T)listValue;
      }
      Variant[] result = new Variant[length];
      for (int i = 0; i < length; i++) {
        Object item = PortableArray.get(listValue, i);
        result[i] = new Variant(fTypeOf.valueOf(item));
      }
      return (T)result;
    }
    if (Type.UNION.equals(tBase)) {
      Type[] unionTypes = tTypeOf.unionTypes();
      for (Type unionType : unionTypes) {
        if (fTypeOf.equals(unionType)) {  // this is a union-X -> variant-X conversion
          Variant[] result = new Variant[length];
          for (int i = 0; i < length; i++) {
            Object item = PortableArray.get(listValue, i);
            result[i] = new Variant(fTypeOf.valueOf(item));
          }
          return (T)result;
        }
      }
      Type fBase = fTypeOf.getBase();
      if (!Type.VARIANT.equals(fBase) && !Type.UNION.equals(fBase)) { // we are not casting list of variant list or list of union type, so likely a list of an individual type - so any conversion will fail
        return (T)tTypeOf.newArray(0);
      }
      for (int i = 0; i < length; i++) {
        Object item = PortableArray.get(listValue, i);
        if (null == item) { // list has a null in it, can't convert null to union type
          throw new TypeException("Cannot cast list to list of union containing a null");
        }
      }
      ArrayList result = new ArrayList();
      Type[] listOfUnionTypes = new Type[unionTypes.length];
      for (int i = 0; i < unionTypes.length; i++) {
        listOfUnionTypes[i] = unionTypes[i].listOf();
      }
      listElement:
      for (int i = 0; i < length; i++) {
        try {
          Object element = PortableArray.get(listValue, i);
          if (null == element) {  // list has a null in it, can't convert null to union inputType
            result.add(null); // add a null to convert the list to list of union
            continue listElement;
          }
          Variant v = (Variant)element;
          Type ftype = v.getType();
          Object vvalue = v.getValue();
          for (;;) {
            if (null == ftype) { // variant is a null in it, can't convert null to union inputType
              result.add(null); // add a null to convert the list to list of union
              continue listElement;
            }
            if (ftype.equals(tTypeOf)) { // element type equals target inputType
              result.add(vvalue);
              continue listElement;
            }
            for (Type unionType : unionTypes) {
              if (ftype.equals(unionType)) {
                result.add(v);
                continue listElement;
              }
            }
            for (Type unionType : listOfUnionTypes) {
              if (ftype.equals(unionType)) {
                Object[] vvalues = (Object[])vvalue;
                for (Object vvalue_element : vvalues) {
                  result.add(vvalue_element);
                }
                continue listElement;
              }
            }
            if (vvalue instanceof Variant) {
              v = (Variant)vvalue;
              ftype = v.getType();
              vvalue = v.getValue();
              continue;
            }
            continue listElement;
          }
        } catch (Exception e) {
          // skip invalid entries in the list
        }
      }
      Object[] targetArray = tTypeOf.newArray(result.size());
      return (T)result.toArray(targetArray);
    }

    /**
     * general case
     */
    if (length > 0) {
      ArrayList alist = new ArrayList();
      for (int i = 0; i < length; i++) {
        try {
          Object element = PortableArray.get(listValue, i);
          // Every non-null result is read through PortableArray, whatever its array form.
          Object enlisted = Data.cast(to, fTypeOf, element, session);
          if (enlisted != null) {
            int lengthOfEnlisted = PortableArray.getLength(enlisted);
            if (lengthOfEnlisted > 0) {
              for (int j = 0; j < lengthOfEnlisted; j++) {
                Object item = PortableArray.get(enlisted, j);
                alist.add(item);
              }
            }
          } else {
            alist.add(tTypeOf.nullOf());  // convert to null of to type
          }
        } catch (Exception e) {
          // skip invalid entries in the list
        }
      }
      int alistLength = alist.size();
      Object[] r = tTypeOf.newArray(alistLength);
      for (int i = 0; i < alistLength; i++) {
        Object item = alist.get(i);
        // Null entries are not written, so that slot keeps the array's default.
        if (item != null) {
          r[i] = item;
        }
      }
      return (T)r;
    }
    return (T)tTypeOf.newArray(0);
  }

}
