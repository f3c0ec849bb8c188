package com.torneno.core.type.list;

import com.torneno.common.AList;
import com.torneno.core.Data;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.type.Cast;
import com.torneno.core.type.TypeException;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

import java.lang.reflect.Array;
import java.util.ArrayList;

/**
 * Casts one list type to another. Object arrays are read directly and other arrays, such as
 * primitive ones, through java.lang.reflect.Array. Both paths apply the same rules and must be
 * changed together.
 */
public class CastList extends Cast {
  public <T> T cast(Type<T> to, Type from, Object listValue, Session session)
  throws InvalidTypeException {

    if(listValue == null) {
      return null;
    }

    if (listValue instanceof Object[]) {
      return castObjectArray(to, from, (Object[]) listValue, session);
    } else {
      return castReflection(to, from, listValue, session);
    }

  }

  /**
   * Casts lists backed by Object arrays without going through reflection.
   */
  private <T> T castObjectArray(Type<T> to, Type from, Object[] listValue, Session session)
  throws InvalidTypeException {

    Type ttypeof = to.typeOf();
    Type ftypeof = from.typeOf();

    // Signal just pass it along
    if(ttypeof.equals(ftypeof)) {
       // Returns the input array itself, so the caller shares it with the source.
       return (T) listValue;
    }

    int length = listValue.length;

    // empty
    if(length == 0) {
      // An empty source always gives an empty target array, whatever the source element type.
      return (T) ttypeof.newArray(0);
    }

    // destination is variant
    Type tbase = ttypeof.getBase();
    if (Type.VARIANT.equals(tbase)) {

      // source is variant signal just pass it along
      if (Type.VARIANT.equals(ftypeof) || Type.UNION.equals(ftypeof)) {
        return (T) listValue;
      } else {
        // 1) not a Variant 2) could be list 3) will create a list of lists
        Variant[] result = new Variant[length];
        for (int i=0; i<length; i++) {
          result[i] = new Variant(ftypeof.valueOf(listValue[i]));
        }
        return (T) result;
      }

    } else if (Type.UNION.equals(tbase)) {
      // if the source type matches any of the union members then just create a list of that type
      Type[] unionTypes = ttypeof.unionTypes();
      // Only an exact match counts. A source whose elements are lists of a member falls through to
      // unwrapping below.
      for (Type unionType : unionTypes) {
        if (ftypeof.equals(unionType)) {
          Variant[] result = new Variant[length];
          for (int i = 0; i < length; i++) {
            result[i] = new Variant(ftypeof.valueOf(listValue[i]));
          }
          return (T) result;
        }
      }

      // Only a source list of variants or unions can be unwrapped into the union members
      Type fbase = ftypeof.getBase();      if ( !Type.VARIANT.equals(fbase) && !Type.UNION.equals(fbase)) {
        // Any other source, such as a list of numbers into a union without numbers, gives an empty
        // list rather than an error.
        return (T) ttypeof.newArray(0);
      }

      // One null element fails the whole cast with TypeException before any element is converted.
      for (int i=0; i<length; i++) {
        Object item = listValue[i];
        if (item == null) {
          throw new TypeException("Cannot cast list to list of union containing a null");
        }
      }

      // create an array of the types union with listOf()
      AList result = new AList();
      Type[] listOfUnionTypes = new Type[unionTypes.length];
      for (int j=0; j<unionTypes.length; j++) {
        listOfUnionTypes[j] = unionTypes[j].listOf();
      }

      // loop over the source and recursively extract the smallest value using the types we know about
      // guaranteed not to enter this loop if not a list
      l1:
      for (int i=0; i<length; i++) {
        // Each element is unwrapped in its own try. An element that throws is dropped and the rest
        // continue.
        try {
          Object element = listValue[i];
          // add nulls directly if we have no null type
          if (element == null) {
            result.add(element);
          } else {
            Variant v = (Variant) element;
            Type ftype = v.getType();
            Object vvalue;
            // Peels nested variants until the type equals the target list type, a union member, or
            // a list of a member. A plain non-variant value that matches none of these is dropped.
            while (true) {
              vvalue = v.getValue();
              // what to do if the type is null
              if (ftype == null) {
                result.add(null);
                continue l1;
              }
              // if the type of this value is the target type => stop here
              if (ftype.equals(ttypeof)) {
                // A value already of the target list type is added as is, not flattened.
                result.add(vvalue);
                continue l1;
              }
              // If type of value matches a union type use it => stop here
              for (Type unionType : unionTypes) {
                if (ftype.equals(unionType)) {
                  // Member values stay wrapped in their Variant, because the union list stores
                  // variants.
                  result.add(v);
                  continue l1;
                }
              }
              // is the value a list of union types => append individual values => stop here
              for (Type unionType : listOfUnionTypes) {
                if (ftype.equals(unionType)) {
                  // The value must be an Object array here. Otherwise the cast throws and the
                  // element is dropped.
                  Object[] vvalues = (Object[])vvalue;
                  for (Object vvalue_element : vvalues) {
                    result.add(vvalue_element);
                  }
                continue l1;
                }
              }
              // is the value data that needs further extraction
              if (vvalue instanceof Variant) {
                 v = (Variant)vvalue;
                 ftype = v.getType();
              } else {
                // unwrap a non variant and continue to the next element
                // This could be a list, but lists should only be at the top level
                continue l1;
              }
            }
          }
        } catch(Exception e) { /* ignore broken casts */ }
      }
      // Length can differ from the source because of flattening and drops; e.g. an int 1 plus a
      // list of ints 2 and 3 gives three items.
      Object[] targetArray = ttypeof.newArray(result.size());
      return result.toArray(targetArray);

    } else {

      // at this point the target must not be a Variant or Union type
      if(length > 0) {
        ArrayList alist = new ArrayList( length );
        for(int i = 0; i < length; i++) {
          // Elements that fail to cast are dropped, so the result can be shorter than the input.
          try {
            Object element = listValue[i];
            // Casting to the list type returns an array of zero, one or many items. They are
            // appended in order, flattening the result.
            Object enlisted = Data.cast( to, ftypeof, element, session );
            if (enlisted instanceof Object[]) {
              Object[] objectElement = (Object[])enlisted;
              int lengthOfEnlisted = objectElement.length;
              if (lengthOfEnlisted > 0) {
                for(int j = 0; j < lengthOfEnlisted; j++) {
                  alist.add( objectElement[j] );
                }
              }
            } else {
              if (enlisted != null) {
                // any enlisted is not an Object
                int lengthOfEnlisted = Array.getLength(enlisted);
                if (lengthOfEnlisted > 0) {
                  for (int j=0; j<lengthOfEnlisted; j++) {
                    Object item = Array.get(enlisted, j);
                    alist.add(item);
                  }
                }
              } else {
                // A null cast result still takes a slot, filled with the target null value, so
                // positions of nulls are kept.
                alist.add( ttypeof.nullOf() );
              }
            }
          } catch (Exception e) {}; //Allows non-bad elements of the list to be converted
        }

        int alistLength = alist.size();
        Object r = ttypeof.newArray(alistLength);
        for( int i = 0; i < alistLength; i++ ) {
          Object item = alist.get(i);
          // Null items are skipped, so their slots keep the array default.
          if (item != null) {
            Array.set(r, i, item);
          }
        }
        return (T) r;
      }
      return (T) ttypeof.newArray(0);
    }
  }

  /**
   * Reflection path for arrays that are not Object[]. Array.get boxes primitive elements before
   * they are cast.
   */
  private <T> T castReflection(Type<T> to, Type from, Object listValue, Session session)
  throws InvalidTypeException {

    Type ttypeof = to.typeOf();
    Type ftypeof = from.typeOf();

    // Signal just pass it along
    if(ttypeof.equals(ftypeof)) {
       return (T) listValue;
    }

    // listValue must be an array, or Array.getLength throws IllegalArgumentException.
    int length = Array.getLength(listValue);

    // empty
    if(length == 0) {
      return (T) ttypeof.newArray(0);
    }

    // destination is variant
    Type tbase = ttypeof.getBase();
    if (Type.VARIANT.equals(tbase)) {

      // source is variant signal just pass it along
      if (Type.VARIANT.equals(ftypeof) || Type.UNION.equals(ftypeof)) {
        return (T) listValue;
      } else {
        // 1) not a Variant 2) could be list 3) will create a list of lists
        Variant[] result = new Variant[length];
        for (int i=0; i<length; i++) {
          Object item = Array.get(listValue, i);
          result[i] = new Variant(ftypeof.valueOf(item));
        }
        return (T) result;
      }

    } else if (Type.UNION.equals(tbase)) {
      // if the source type matches any of the union members then just create a list of that type
      Type[] unionTypes = ttypeof.unionTypes();
      for (Type unionType : unionTypes) {
        if (ftypeof.equals(unionType)) {
          Variant[] result = new Variant[length];
          for (int i = 0; i < length; i++) {
            Object item = Array.get(listValue, i);
            result[i] = new Variant(ftypeof.valueOf(item));
          }
          return (T) result;
        }
      }

      // Only a source list of variants or unions can be unwrapped into the union members
      Type fbase = ftypeof.getBase();      if ( !Type.VARIANT.equals(fbase) && !Type.UNION.equals(fbase)) {
        return (T) ttypeof.newArray(0);
      }

      // One null element fails the whole cast, as in castObjectArray.
      for (int i=0; i<length; i++) {
        Object item = Array.get(listValue, i);
        if (item == null) {
          throw new TypeException("Cannot cast list to list of union containing a null");
        }
      }

      // create an array of the types union with listOf()
      AList result = new AList();
      Type[] listOfUnionTypes = new Type[unionTypes.length];
      for (int j=0; j<unionTypes.length; j++) {
        listOfUnionTypes[j] = unionTypes[j].listOf();
      }

      // loop over the source and recursively extract the smallest value using the types we know about
      // guaranteed not to enter this loop if not a list
      l1:
      for (int i=0; i<length; i++) {
        try {
          Object element = Array.get(listValue, i);
          // add nulls directly if we have no null type
          if (element == null) {
            result.add(element);
          } else {
            Variant v = (Variant) element;
            Type ftype = v.getType();
            Object vvalue;
            while (true) {
              vvalue = v.getValue();
              // what to do if the type is null
              if (ftype == null) {
                result.add(null);
                continue l1;
              }
              // if the type of this value is the target type => stop here
              if (ftype.equals(ttypeof)) {
                result.add(vvalue);
                continue l1;
              }
              // If type of value matches a union type use it => stop here
              for (Type unionType : unionTypes) {
                if (ftype.equals(unionType)) {
                  result.add(v);
                  continue l1;
                }
              }
              // is the value a list of union types => append individual values => stop here
              for (Type unionType : listOfUnionTypes) {
                if (ftype.equals(unionType)) {
                  Object[] vvalues = (Object[])vvalue;
                  for (Object vvalue_element : vvalues) {
                    result.add(vvalue_element);
                  }
                continue l1;
                }
              }
              // is the value data that needs further extraction
              if (vvalue instanceof Variant) {
                 v = (Variant)vvalue;
                 ftype = v.getType();
              } else {
                // unwrap a non variant and continue to the next element
                // This could be a list, but lists should only be at the top level
                continue l1;
              }
            }
          }
        } catch(Exception e) { /* ignore broken casts */ }
      }
      Object[] targetArray = ttypeof.newArray(result.size());
      return result.toArray(targetArray);

    } else {

      // at this point the target must not be a Variant or Union type
      if(length > 0) {
        AList alist = new AList();
        for(int i = 0; i < length; i++) {
          try {
            Object enlisted = null;
            Object element = Array.get(listValue, i);
            // Each result must be an array or null. Anything else throws inside the try and the
            // element is dropped.
            enlisted = Data.cast(to, ftypeof, element, session);
            if (enlisted != null) {
              // any enlisted is not an Object
              int lengthOfEnlisted = Array.getLength(enlisted);
              if (lengthOfEnlisted > 0) {
                for (int j=0; j<lengthOfEnlisted; j++) {
                  Object item = Array.get(enlisted, j);
                  alist.add(item);
                }
              }
            } else {
              alist.add( ttypeof.nullOf() );
            }
          } catch (Exception e) {}; //Allows non-bad elements of the list to be converted
        }

        int alistLength = alist.size();
        Object r = ttypeof.newArray(alistLength);
        for( int i = 0; i < alistLength; i++ ) {
          Object item = alist.get(i);
          if (item != null) {
            Array.set(r, i, item);
          }
        }
        return (T) r;
      }
      return (T) ttypeof.newArray(0);
    }
  }

}
