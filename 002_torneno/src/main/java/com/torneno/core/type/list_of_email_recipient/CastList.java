/*
 * Casts an array to another list type, with separate paths for variant targets, union targets such
 * as email recipients, and all other targets. An identical list type is returned as is and an
 * empty input yields an empty target array. Variant and union targets are reached by wrapping
 * elements in Variant objects or by unwrapping nested variants. Every variant or union path
 * returns, so other targets first try Data.castVector on the whole array and, if it throws, cast
 * element by element, dropping what fails.
 */
package com.torneno.core.type.list_of_email_recipient;

import com.torneno.common.AList;
import com.torneno.core.Data;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.type.Cast;
import com.torneno.core.type.TypeException;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

import java.lang.reflect.Array;

public class CastList extends Cast {

  @SuppressWarnings({ "fallthrough", "deprecation" })
  public <T> T cast(final Type<T> to, final Type from, final Object l, final Session session) throws
      InvalidTypeException {
    if (l == null) {
      return null;
    } else {
      final Type ttypeof = to.typeOf();
      final Type ftypeof = from.typeOf();
      if (ttypeof.equals(ftypeof)) {
        // The input array itself is returned, not a copy, so caller and result share it.
        return (T) l;
      } else {
        final int length = Array.getLength(l);
        if (length == 0) {
          return (T) ttypeof.newArray(0);
        } else {
          final Type tbase = ttypeof.getBase();
          if (Type.VARIANT.equals(tbase)) {
            // A source whose type is variant or union is returned unchanged, with no per-element
            // check.
            if (Type.VARIANT.equals(ftypeof) || Type.UNION.equals(ftypeof)) {
              // already a list of variants; no conversion needed
              return (T) l;
            } else {
              // list -> list of variant
              final Variant[] result = new Variant[length];
              for (int i=0;i<length;i++) {
                Object element = Array.get(l, i);
                // Each element is normalised by the source type's valueOf before being wrapped.
                result[i] = new Variant(ftypeof.valueOf(element));
              }
              return (T) result;
            }
          } else if (Type.UNION.equals(tbase)) {
            if (Type.STRING.equals(ftypeof) || Type.CHARSTRING.equals(ftypeof)) {
              // list of string -> List<EmailRecipient>
              final Variant[] result = new Variant[length];
              for (int i=0;i<length;i++) {
                Object element = Array.get(l, i);
                String string = element != null ? element.toString() : null;
                // A null element reaches EMAIL_ADDRESS.valueOf as a null string rather than
                // leaving a null slot.
                result[i] = new Variant(Type.EMAIL_ADDRESS.valueOf(string));
              }
              return (T) result;
            } else {
              Type[] unionTypes = ttypeof.unionTypes();
              // list of compatible type -> list of variant
              for (Type unionType : unionTypes) {
                // A source matching one of the union's member types only needs each element
                // wrapped in a Variant.
                if (ftypeof.equals(unionType)) {
                  final Variant[] result = new Variant[length];
                  for (int i=0;i<length;i++) {
                    Object element = Array.get(l, i);
                    result[i] = new Variant(ftypeof.valueOf(element));
                  }
                  return (T) result;
                }
              }
              // list of variant / recipient -> list of compatible type
              Type fbase = ftypeof.getBase();
              if (Type.VARIANT.equals(fbase) || Type.UNION.equals(fbase)) {
                // fail if any of the elements is an untyped null
                for (int i=0;i<length;i++) {
                  Object element = Array.get(l, i);
                  if (element == null) {
                    throw new TypeException("Cannot cast list to list of union containing a null");
                  }
                }
                final AList result = new AList();
                // unpack the variant stack until compatible type
                Type[] listOfUnionTypes = new Type[unionTypes.length];
                for (int i=0;i<unionTypes.length;i++) {
                  // List types of the union members let a variant holding a whole list be
                  // recognised and spliced in.
                  listOfUnionTypes[i] = unionTypes[i].listOf();
                }
                for (int i=0;i<length;i++) {
                  try {
                    Object element = Array.get(l, i);
                    if (element != null) {
                      Variant v = (Variant) element;
                      Long ftypeId = v.getLongType();
                      Type ftype = Type.getType(ftypeId);
                      Object vvalue = v.getValue();
                      // Each pass tests the current variant: a null type id adds null, the target
                      // type or a union member adds the variant, and a list of a member adds its
                      // elements; otherwise a Variant payload becomes the next variant to test and
                      // anything else drops the element. Example: a variant of an unrelated type
                      // wrapping an email-address variant matches on the second pass, which adds
                      // the inner variant.
                      while (true) {
                        vvalue = v.getValue();
                        if (ftypeId == null) {
                          // untyped null
                          result.add(null);
                          break;
                        } else if (ftype.equals(ttypeof)) {
                          // unpacked the variant -> on stack of correct type
                          result.add(v);
                          break;
                        } else {
                          // test list of union types
                          boolean unioned = false;
                          for (Type unionType : unionTypes) {
                            if (ftype.equals(unionType)) {
                              unioned = true;
                              result.add(v);
                              break;
                            }
                          }
                          if (unioned) {
                            break;
                          } else {
                            // test list of compatible type
                            for (Type listOfUnionType : listOfUnionTypes) {
                              if (ftype.equals(listOfUnionType)) {
                                // unpacked the variant -> on stack of incorrect list type
                                for (Object vvalue_element : (Object[]) vvalue) {
                                  // Splicing means a list variant holding three elements adds
                                  // three entries, so the result can be longer than the input.
                                  result.add(vvalue_element);
                                }
                                unioned = true;
                                break;
                              }
                            }
                            if (unioned) {
                              break;
                            } else {
                              // continue to unpack the variant
                              if (vvalue instanceof Variant) {
                                v = (Variant) vvalue;
                                ftypeId = v.getLongType();
                                ftype = Type.getType(ftypeId);
                              } else {
                                // unexpected result; skip the element
                                break;
                              }
                            }
                          }
                        }
                      }
                    } else {
                      result.add(element);
                    }
                  } catch (Exception e) {
                  // ignore and attempt next
                  }
                }
                // toArray fills a target-typed array sized to the collected entries.
                return (T) result.toArray(ttypeof.newArray(result.size()));
              } else {
                // incompatible
                return (T) ttypeof.newArray(0);
              }
            }
          }

          // attempt to preserve variant recipes
          if (length > 0) {
            try {
              // The whole-array cast is tried first; any exception falls through to the
              // per-element path below.
              return (T) Data.castVector(to, ftypeof, l, session);
            } catch (Exception e) {
            // the vector cast didn't work, so fall back to the piecemeal approach
            }
          }

          // recast piecemeal, preserving all the elements we can
          final AList alist = new AList();
          for (int i=0;i<length;i++) {
            try {
              Object o = Array.get(l, i);
              // Elements the source type reports as null keep a null slot, so positions are
              // preserved for them.
              if (from.isNull(o)) {
                alist.add(null);
              } else {
                // Each element is cast to the list type, which returns an array; only its first
                // entry is kept, and a null or empty result drops the element.
                Object enlisted = Data.cast(to, ftypeof, o, session);
                if (enlisted != null && Array.getLength(enlisted) > 0) {
                  Object first = Array.get(enlisted, 0);
                  alist.add(first);
                }
              }
            } catch (Exception e) {
            // ignore and attempt next
            }
          }
          final int alistLength = alist.size();
          final Object r = ttypeof.newArray(alistLength);
          for (int i=0;i<alistLength;i++) {
            Object o = alist.get(i);
            if (o != null) {
              // Null entries are skipped, leaving those slots as newArray created them.
              Array.set(r,i,o);
            }
          }
          return (T) r;
        }
      }
    }
  }
}
