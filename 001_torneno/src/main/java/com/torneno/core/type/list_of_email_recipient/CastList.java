package com.torneno.core.type.list_of_email_recipient;

import com.torneno.core.Data;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.portable.PortableArray;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.type.Cast;
import com.torneno.core.type.TypeException;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

import java.util.ArrayList;

/**
 * Convert Object[] to Object[]
 */
public class CastList
    extends Cast
{
  @Override
  public <T> T cast(Type<T> to, Type from, Object listValue, Session session)
      throws InvalidTypeException
  {
    // Null list = return null for all output types
    if (listValue == null)
    {
      return null;
    }
    // To child (ie element) type
    Type ttypeof = to.typeOf();
    // From child (ie element) type
    Type ftypeof = from.typeOf();
    // If the element type is the same, just return.
    if (ttypeof.equals(ftypeof))
    {
      // When the element types are equal, the input list itself is returned, not a copy.
      return (T) listValue;
    }
    // If empty
    int length = PortableArray.getLength(listValue);
    if (length == 0)
    {
      // Empty input yields an empty array of the target element type, so the branches below only
      // see length > 0.
      return (T) ttypeof.newArray(0);
    }
    // To Variant List
    Type tbase = ttypeof.getBase();
    if (Type.VARIANT.equals(tbase))
    {
      // If from variant or union, return, as variant will wrap anything
      if (Type.VARIANT.equals(ftypeof) || Type.UNION.equals(ftypeof))
      {
        // Elements that are already variant-typed are returned without being wrapped again.
        return (T) listValue;
      }
      // Copy and variant wrap each item
      Variant[] result = new Variant[length];
      for (int i = 0; i < length; i++)
      {
        Object item = PortableArray.get(listValue, i);
        result[i] = new Variant(ftypeof.valueOf(item));
      }
      return (T) result;
    }
    // To Loose Union List
    else if (Type.UNION.equals(tbase))
    {
      // From String, then make an email address out of it.
      if (Type.STRING.equals(ftypeof) || Type.CHARSTRING.equals(ftypeof))
      {
        Variant[] result = new Variant[length];
        for (int i = 0; i < length; i++)
        {
          Object item = PortableArray.get(listValue, i);
          result[i] = new Variant(Type.EMAIL_ADDRESS.valueOf(item != null ? item.toString() : null));
        }
        return (T) result;
      }
      // From exact match to union value, return variant wrapped
      Type[] unionTypes = ttypeof.unionTypes();
      int unionTypesLength = unionTypes.length;
      for (int j = 0; j < unionTypesLength; j++)
      {
        if (ftypeof.equals(unionTypes[j]))
        {
          Variant[] result = new Variant[length];
          for (int i = 0; i < length; i++)
          {
            Object item = PortableArray.get(listValue, i);
            result[i] = new Variant(ftypeof.valueOf(item));
          }
          return (T) result;
        }
      }
      
      // filter elements to type in union
      
      
      // Union of VARIANT or UNION
      Type fbase = ftypeof.getBase();
      if (Type.VARIANT.equals(fbase) || Type.UNION.equals(fbase))
      {
        // A single null element fails the whole cast before any filtering starts.
        Object item = null;
        for (int i = 0; i < length; i++)
        {
          item = PortableArray.get(listValue, i);
          if (item == null) {
            throw new TypeException("Cannot cast list to list of union containing a null");
          }
        }

        ArrayList result = new ArrayList();
        item = null;
        
        // The list-of-member types let a variant that holds a list of a union member be flattened
        // into its elements.
        Type[] listOfUnionTypes = new Type[unionTypes.length];
        for (int i=0;i<listOfUnionTypes.length;i++) {
          listOfUnionTypes[i] = unionTypes[i].listOf();
        }
        // Each element adds one entry, expands into its list's items, or is dropped. The result
        // length can therefore be larger or smaller than the input length.
        all: for (int i = 0; i < length; i++)
        {
          try {
          item = PortableArray.get(listValue, i);
          if (item != null)
          {
            Variant v = (Variant)item;
            Long ftypeId = v.getLongType();
            Type ftype = Type.getType(ftypeId);	  
            // Unwrap nested variants until a matching type is found
            for (;;)
            {
              Object vvalue = v.getValue();
              // A variant without a type id adds a null entry.
              if (ftypeId == null)
              {
            	result.add(null);
            	continue all;
              } else if (ftype.equals(ttypeof))
              {
      	        result.add(v);
      	        continue all;
              }
              else
              {
                for (int j=0;j<unionTypes.length;j++) {
                  if (ftype.equals(unionTypes[j])) {
                    result.add(v);
                    continue all;
                  }
                }
                for (int j=0;j<listOfUnionTypes.length;j++) {
                  if (ftype.equals(listOfUnionTypes[j])) {
                    Object[] value = (Object[])vvalue;
                    for (int k=0;k<value.length;k++) {
                      result.add(value[k]);
                    }
                    continue all;
                  }
                }
                if (vvalue instanceof Variant)
                {
                  v = (Variant) vvalue;
                  ftypeId = v.getLongType();
                  ftype = Type.getType(ftypeId);
                }
                else
                {
                  continue all;
                }
              }
            }
          }
          else
          {
            result.add(null);
          }
          } catch (Exception e) {
          }
        }

        // Fill out array with as many matches as possible
        return (T) result.toArray(ttypeof.newArray(result.size()));

      }
      // Empty array of anything else
      else
      {
        // For a union target, a source that is not a string, a union member, a variant or a union
        // gives an empty list.
        return (T) ttypeof.newArray(0);
      }
    }
    // Anything else: cast the whole list, falling back to casting element by element
    else
    {
      if (length > 0)
      {
    	try {
    	  // The whole vector is cast in one call first. Elements are cast one by one only if that
    	  // call throws.
    	  Object r = Data.castVector(to, ftypeof, listValue, session);
          return (T) r;
    	} catch (Exception e) {
          ArrayList alist = new ArrayList();
          for (int i = 0; i < length; i++)
          {
			try {
              Object element = PortableArray.get(listValue, i);
              // Null elements keep a null slot in the fallback result.
              if (from.isNull(element))
              {
                alist.add(null);
              }
              else
              {
                Object enlisted = Data.cast(to, ftypeof, element, session);
                // Each per-element cast returns a list, and only its first item is kept. A null or
                // empty result drops the element.
                if (enlisted != null && PortableArray.getLength(enlisted) > 0)
                {
                  Object item = PortableArray.get(enlisted, 0);
                  alist.add(item);
                }
              }
              // MUST continue through list, filtering out erroneous casts
			} catch (Exception e1) {
			}
          }
          int alistLength = alist.size();
          Object r = ttypeof.newArray(alistLength);
          // Null entries are left unset and rely on the new array's default null slots.
          for (int i = 0; i < alistLength; i++)
          {
            Object item = alist.get(i);
            if (item != null)
            {
              PortableArray.set(r, i, item);
            }
          }
          return (T) r;
    	}
      }
      return (T) ttypeof.newArray(0);
    }
  }
}
