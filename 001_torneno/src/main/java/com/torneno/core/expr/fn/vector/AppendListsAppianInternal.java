/*
 * Appends every element of a second argument to a base value, one element at a time. The second
 * argument is cast to a list if needed. Each element is rebuilt as a Value of the list's element
 * type and stripped of nested Variant wrappers. It is then merged into the running base by type
 * case: same-type lists are concatenated, and a scalar of a list's element type is put in front of
 * or behind that list. Two equal scalar types form a two-element list, and any other mix becomes a
 * list of variant. Empty lists are dropped, and a null list value is replaced by a cast of the
 * other operand.
 */
package com.torneno.core.expr.fn.vector;

import com.torneno.core.data.Variant;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.storage.Storage;

public class AppendListsAppianInternal extends PublicFunction {

  public static final String FN_NAME = "appendlists_appian_internal";
  public static final Id FN_ID = new Id(Domain.FN, FN_NAME);

  @Override
  public Value eval(EvalPath evalPath, Value[] value, AppianScriptContext context) {
    check(value, 2, 2);

    // These guards return the null value for no arguments and the lone argument for one.
    if (value.length == 0) {
      return Type.NULL.valueOf(null);
    }
    else if (value.length == 1) {
      return value[0];
    }

    Value base = value[0];

    Value lists = value[1];
    // A scalar second argument is cast to a list of its own type so the loop below can walk it.
    if (!lists.getType().isListType()) {
      lists = lists.getType().listOf().cast(lists, context);
    }


    // Element count and element type are read once; each element is turned back into a Value of
    // that element type.
    int sourceArrayLength = lists.getLength();
    Type sourceTypeOf = lists.getType().typeOf();
    int i;
    for (i = 0; i < sourceArrayLength; i++) {
      Object nextObject = lists.getElementAt(i);
      Value next = sourceTypeOf.valueOf(nextObject);
      // unwrap nested variants
      while (next.getValue() instanceof Variant) {
        next = (Variant) next.getValue();
      }

      Type nextType = next.getType();
      Type baseType = base.getType();

      // An empty list base is taken over by next, whatever next's list type is.
      if (nextType.isListType() && baseType.isListType() && base.getLength() == 0) {
        base = next;
      } else if (nextType.isListType() && baseType.isListType() && next.getLength() == 0) {
        // DO NOTHING
      } else if (baseType.isListType() && nextType.isListType()) {
        // Lists of different types are both cast to a list of variant before their arrays are
        // joined.
        if (!base.getType().equals(next.getType())) {
          base = Type.LIST_OF_VARIANT.cast(base, context);
          next = Type.LIST_OF_VARIANT.cast(next, context);
        }
        Object baseData = base.getValue();
        Object nextData = next.getValue();
        Storage storage = base.getType().getStorage();
        // A null list value still takes one unfilled slot. With a two-element base and a null
        // next, the result has three slots and the last is left as created.
        int baseDataSize = baseData != null ? base.getLength() : 1;
        int nextDataSize = nextData != null ? next.getLength() : 1;
        int totalSize = baseDataSize + nextDataSize;

        Object[] combined = storage.getComponentStorage().newArray(totalSize);

        if (baseData != null) {
          System.arraycopy(baseData, 0, combined, 0, baseDataSize);
        }
        if (nextData != null) {
          System.arraycopy(nextData, 0, combined, baseDataSize, nextDataSize);
        }

        base = base.getType().valueOf(combined);
      } else if (baseType.equals(nextType)) {
        Object baseData = base.getValue();
        Object nextData = next.getValue();
        Storage storage = base.getType().getStorage();
        // Equal scalar types give a two-element list built from the scalar storage and typed by
        // listOf.
        Object[] combined = storage.newArray(2);
        combined[0] = baseData;
        combined[1] = nextData;
        base = base.getType().listOf().valueOf(combined);
      } else if (nextType.isListType() && baseType.equals(nextType.typeOf())) {
        Object baseData = base.getValue();
        Object nextData = next.getValue();
        // A null next list replaces base with base cast to that list type, and the loop moves on
        // to the next element.
        if (nextData == null) {
          base = nextType.cast(base, context);
          continue;
        }
        Storage storage = next.getType().getStorage();
        int nextDataSize = next.getLength();
        // Here base is a scalar of next's element type, so it is put in front: 5 followed by [6,
        // 7] gives [5, 6, 7].
        Object[] combined = storage.getComponentStorage().newArray(1 + nextDataSize);

        combined[0] = baseData;
        System.arraycopy(nextData, 0, combined, 1, nextDataSize);
        base = next.getType().valueOf(combined);
      } else if (baseType.isListType() && nextType.equals(baseType.typeOf())) {
        Object baseData = base.getValue();
        Object nextData = next.getValue();
        // A null base list is replaced by next cast to the base list type, and the loop moves on.
        if (baseData == null) {
          base = baseType.cast(next, context);
          continue;
        }
        Storage storage = base.getType().getStorage();
        int baseDataSize = base.getLength();
        // next is a scalar of base's element type and is added at the end: [1, 2] followed by 3
        // gives [1, 2, 3]. A null next leaves the last slot empty.
        Object[] combined = storage.getComponentStorage().newArray(1 + baseDataSize);

        System.arraycopy(baseData, 0, combined, 0, baseDataSize);
        if (nextData != null) {
          combined[baseDataSize] = nextData;
        }
        base = base.getType().valueOf(combined);
      } else if (nextType.isListType() && !baseType.isListType()) {
        Object baseData = base.getValue();
        Object nextData = next.getValue();
        Type nextListType = next.getType();
        Type nextTypeOfType = nextListType.typeOf();
        // A null next list turns base into that list type by cast, and that element contributes
        // nothing else.
        if (nextData == null) {
          base = nextType.cast(base, context);
          continue;
        }
        int nextDataSize = next.getLength();
        // The types do not match, so base and each element of next are held as Variant; existing
        // Variant values are reused.
        Variant[] combined = new Variant[1 + nextDataSize];

        if (baseData != null) {
          combined[0] = baseData instanceof Variant ? (Variant) (baseData) : new Variant(baseType.typeOf().valueOf(baseData));
        }

        for (int j = 0; j < nextDataSize; j++) {
          Object element = next.getElementAt(j);
          combined[j + 1] = element instanceof Variant ? (Variant) element : new Variant(nextTypeOfType.valueOf(element));
        }

        base = Type.LIST_OF_VARIANT.valueOf(combined);
      } else if (baseType.isListType() && !nextType.isListType()) {
        Object baseData = base.getValue();
        Object nextData = next.getValue();
        Type baseListType = baseType;
        Type baseTypeOfType = baseListType.typeOf();
        // A null base list is replaced by next cast to that list type.
        if (baseData == null) {
          base = baseListType.cast(next, context);
          continue;
        }
        int baseDataSize = base.getLength();
        // Each base element becomes a Variant and next fills the extra last slot unless its value
        // is null.
        Variant[] combined = new Variant[1 + baseDataSize];

        for (int j = 0; j < baseDataSize; j++) {
          Object element = base.getElementAt(j);
          combined[j] = element instanceof Variant ? (Variant) element : new Variant(baseTypeOfType.valueOf(element));
        }

        if (nextData != null) {
          combined[baseDataSize] = nextData instanceof Variant ? (Variant) (nextData) : new Variant(nextType.typeOf().valueOf(nextData));
        }
        base = Type.LIST_OF_VARIANT.valueOf(combined);
      } else {
        // Any remaining pair, such as two scalars of different types, becomes a two-element list
        // of variant.
        Variant[] r = {
            base.getValue() instanceof Variant ? (Variant) (base.getValue()) : new Variant(base),
            next.getValue() instanceof Variant ? (Variant) (next.getValue()) : new Variant(next),
        };
        base = Type.LIST_OF_VARIANT.valueOf(r);
      }
    }
    return base;
  }

}
