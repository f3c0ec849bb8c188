package com.torneno.core.expr.fn.vector;

import com.torneno.core.Constants;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.lang.reflect.Array;

/**
 * This function takes a list and a list of values and appends each
 * value to the end of the list.
 */
public class AppendListsAppianInternal extends Function implements Constants { 
  public static final String FN_NAME = "appendlists_appian_internal";
  public static final Id FN_ID = new Id(Domain.FN, FN_NAME);

  /**
   * Appends the elements of the second argument one by one onto the first, using the same per-pair
   * rules as the single-value append.
   */
  public Value eval(EvalPath evalPath, Value[] args, AppianScriptContext asc){
    check(args, 2, 2);
    if (args.length == 0) 
    {
      return Type.NULL.valueOf(null);
    }
    if (args.length == 1) 
    {
      return args[0];
    }

    Value prevv = args[0];
    Value listOfValuesToAppend = args[1];

    // A scalar second argument is cast to its list type so that it can be iterated.
    if(!listOfValuesToAppend.getType().isListType()) {
      listOfValuesToAppend = listOfValuesToAppend.getType().listOf().cast( listOfValuesToAppend, asc );
    }

    Object appendList = listOfValuesToAppend.getValue();
    int appendListLength = Array.getLength( appendList );
    Type typeOfAppendList = listOfValuesToAppend.getType().typeOf();
    for( int i = 0 ; i < appendListLength; i++ ) { 

      Object appendObject = Array.get( appendList, i );
      // Each element is rewrapped as a value of the list's element type before it is matched
      // against the branches below.
      Value nextv = typeOfAppendList.valueOf( appendObject );
      // unpack any nested variants even ones nested in arrays 
      while( nextv.getValue() instanceof Variant ) { nextv = (Variant)nextv.getValue(); }      

      // If both are lists and the previous is empty, use the added value
      // as current value; if the added list is empty, keep the current value
      if (nextv.getType().isListType() && prevv.getType().isListType())
      {
        // An empty running list is replaced by the next list as is, so the next list's type wins;
        // an empty next list is skipped.
        if (Array.getLength(prevv.getValue()) == 0)
        {
          prevv = nextv;
          continue;
        }
        if (Array.getLength(nextv.getValue()) == 0)
        {
          continue;
        }
      }
      // If both are list types but of different sub-type as value
      // convert both to be list of variants and concat
      if (prevv.getType().isListType() && nextv.getType().isListType()) 
      {
        // Lists of differing types are both cast to variant lists so their arrays share a
        // component type before they are concatenated.
        if(!prevv.getType().equals(nextv.getType())) 
        {
          prevv = Type.LIST_OF_VARIANT.cast(prevv, asc);
          nextv = Type.LIST_OF_VARIANT.cast(nextv, asc);
        }
        Object p = prevv.getValue();
        Object n = nextv.getValue();
        Class ac = (p != null ? p.getClass() : 
          (n != null ? n.getClass() : Object.class));
        Class cc = ac.getComponentType(); //subtype of list
        int pl = (p != null ? Array.getLength(p) : 1);
        int nl = (n != null ? Array.getLength(n) : 1);
        int dl = pl + nl;
        Object d = Array.newInstance(cc, dl);
        if (p != null)
          System.arraycopy(p, 0, d, 0, pl);
        if (n != null)
          System.arraycopy(n, 0, d, pl, nl);
        prevv = prevv.getType().valueOf(d);
      }
      // If both are non-list values of exact same type,
      // create a two element list
      else if (prevv.getType().equals(nextv.getType()))
      {
        Object p = prevv.getValue();
        Object n = nextv.getValue();
        Class ac = (p != null ? p.getClass() : 
          (n != null ? n.getClass() : Object.class));
        // Two scalars of the same type become a two-element list of that type, in order.
        int dl = 2; // result list is two elements
        Object d = Array.newInstance(ac, dl);
        Array.set(d, 0, p);
        Array.set(d, 1, n);
        prevv = prevv.getType().listOf().valueOf(d);
      }
      // If the next is a list and the prev is of the
      // same scalar type - append
      else if (nextv.getType().isListType() && 
          prevv.getType().equals( nextv.getType().typeOf() ))
      {
        Object p = prevv.getValue();
        Object n = nextv.getValue();
        // The scalar is cast to the list type and the remaining elements are still appended.
        if (n == null)
        {
          prevv = nextv.getType().cast(prevv, asc);
          continue;
        }
        Class cc = n.getClass().getComponentType(); //subtype of list
        int pl = 1;
        int nl = Array.getLength(n);
        int dl = pl + nl;
        Object d = Array.newInstance(cc, dl);
        // The scalar goes first; e.g. 1 followed by [2, 3] gives [1, 2, 3].
        Array.set(d, 0, p);
        System.arraycopy(n, 0, d, pl, nl);
        prevv = nextv.getType().valueOf(d);
      }
      // If the prev is a list and the next is of the
      // same scalar type - append. If next is null, leave as is.
      else if (prevv.getType().isListType() &&
          nextv.getType().equals(prevv.getType().typeOf()))
      {
        Object p = prevv.getValue();
        Object n = nextv.getValue();
        // The scalar is cast to the list type and the remaining elements are still appended.
        if (p == null)
        {
          prevv = prevv.getType().cast(nextv, asc);
          continue;
        }
        Class cc = p.getClass().getComponentType(); //subtype of list
        int pl = Array.getLength(p);
        int nl = 1;
        int dl = pl + nl;
        Object d = Array.newInstance(cc, dl);
        System.arraycopy(p, 0, d, 0, pl);
        // The list still grows by one; with a null scalar the new last slot keeps the array's
        // default value.
        if (n != null)
          Array.set(d, pl, n);
        prevv = prevv.getType().valueOf(d);
      }
      // If the next is a list and the prev is a
      // compatible (maybe convertable, but not the exact) scalar type
      else if (nextv.getType().isListType() && 
          !prevv.getType().isListType())
      {
        Object p = prevv.getValue();
        Object n = nextv.getValue();
        Type nt = nextv.getType();
        Type ntc = nt.typeOf();
        if (n == null)
        {
          prevv = nextv.getType().cast(prevv, asc);
          continue;
        }
        int pl = 1;
        int nl = Array.getLength(n);
        int dl = pl + nl;
        // The types differ, so every element is wrapped in a Variant unless it already is one; a
        // null scalar leaves slot 0 null.
        Variant[] d = new Variant[dl];
        if (p != null)
          {
          Object tempObj = p;
          d[0] = tempObj instanceof Variant ? (Variant) tempObj : new Variant(prevv.getType().typeOf().valueOf(tempObj));
          }
        for (int j = 0; j < nl; j++)
        {
          Object tempObj = Array.get(n, j);
          d[j+1] = tempObj instanceof Variant ? (Variant) tempObj : new Variant(ntc.valueOf(tempObj));
        }
        prevv = Type.LIST_OF_VARIANT.valueOf( d );
      }
      // If the prev is a list and the next is a
      // compatible (maybe convertable, but not the exact) scalar type
      else if (prevv.getType().isListType() && 
          !nextv.getType().isListType())
      {
        Object p = prevv.getValue();
        Object n = nextv.getValue();
        Type pt = prevv.getType();
        Type ptc = pt.typeOf();
        if (p == null)
        {
          prevv = pt.cast(nextv, asc);
          continue;
        }
        int pl = Array.getLength(p);
        int nl = 1;
        int dl = pl + nl;
        // Same wrapping as above with the scalar last; a null scalar leaves the last slot null.
        Variant[] d = new Variant[dl];
        for (int j = 0; j < pl; j++)
        {
          Object tempObj = Array.get(p, j);
          d[j] = tempObj instanceof Variant ? (Variant) tempObj : new Variant(ptc.valueOf(tempObj));
        }
        if (n != null)
          {
          Object tempObj = n;
          d[pl] = tempObj instanceof Variant ? (Variant) tempObj : new Variant(nextv.getType().typeOf().valueOf(tempObj));
          }
        prevv = Type.LIST_OF_VARIANT.valueOf( d );
      }
           // We're out of options and surrendered
       // to making a List of Variants
       else
       {
         // Values that already hold a Variant are kept as that Variant instead of being wrapped
         // again.
         Variant[] r = new Variant[] 
         {
           prevv.getValue() instanceof Variant ? (Variant) prevv.getValue() : new Variant(prevv),
           nextv.getValue() instanceof Variant ? (Variant) nextv.getValue() : new Variant(nextv)
         };
         prevv = Type.LIST_OF_VARIANT.valueOf(r);
       }
       
    }      


    return prevv;
  }
}
