/*
 * Walks a rich text value tree and checks and converts the contents of each formatted text or
 * formatted list it meets. eval descends through lists, Variant wrappers and field-addressable
 * records, rebuilds each level from its processed children, and calls apply on any node whose type
 * is in the RichTextTypes filter. apply reads a node's values, or a list's items, keeps members of
 * the allowed type set and icon widgets, recasts allowed raw types through string, and throws
 * IssuedException for anything else. Only IssuedException escapes the walk; other failures in
 * apply are logged and the node is kept.
 */
package com.torneno.core.expr.fn.sail;

import com.torneno.core.Data;
import com.torneno.core.data.Dictionary;
import com.torneno.core.data.FieldAddressable;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.exceptions.IssuedException;
import com.torneno.core.expr.fn.convert.Traversal;
import com.torneno.core.expr.fn.info.ContainsTypes;
import com.torneno.core.expr.fn.ref.Devariant;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.cdt.FormattedListConstants;
import com.torneno.core.expr.portable.cdt.IconWidgetConstants;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds only the message key and the type sets; no per-walk state is stored on the instance.
 */
public class RichTextDisplayFieldTraversal {
  private static final Logger LOG = LoggerFactory.getLogger(Traversal.class);

  private static final Value[] IS_ERROR_INDICES = new Value[] { Type.STRING.valueOf("isError") };
  private static final Value[] ORDERED_INDICES = new Value[] { Type.STRING.valueOf("ordered") };

  /**
   * Default for the ordered lookup, so a list with no ordered field is treated as bulleted.
   */
  private static final Value BOOLEAN_FALSE = Type.BOOLEAN.valueOf(0 );

  // This is used when we need to blow an exception for any element that's in a rich text field
  // that isn't one of the things we know what to do with.
  private final String bundle;

  /**
   * Supplies the filter of node types to apply, the allowed item sets and the raw types that may
   * be cast.
   */
  private final RichTextTypes richTextTypes;

  public RichTextDisplayFieldTraversal(String bundle, RichTextTypes richTextTypes) {
    this.bundle = bundle;
    this.richTextTypes = richTextTypes;
  }

  public Value eval(Value value, String label, AppianScriptContext context, EvalPath evalPath) {
    Set<Type<?>> richTextTypeSet = richTextTypes.getFilter();

    return raze(value, label, context, evalPath, richTextTypeSet);
  }

  /**
   * For each element, the real type is found by peeling every Variant layer. apply runs first when
   * that type is in the filter, and then the element's fields are walked if the unwrapped object
   * is field-addressable. Each result is cast back to the list's element storage into a new array,
   * so the input array is not written.
   */
  private Value razeList(Value field, String label, AppianScriptContext context, EvalPath evalPath, Set<Type<?>> richTextTypeSet) {
    Type type = field.getType();
    Type typeOf = type.typeOf();
    Object fieldArray = field.getValue();
    int length = ((Object[]) fieldArray).length;
    Object[] resultFieldArray = new Object[length];
    for (int i = 0; i < length; i++) {
      Object fieldElementObject = ((Object[]) fieldArray)[i];
      Value fieldElement = typeOf.valueOf(fieldElementObject);
      Value unwrappedFieldElement = fieldElement;
      Object unwrappedFieldElementObject = fieldElementObject;
      while (unwrappedFieldElement.getValue() instanceof Variant) {
        unwrappedFieldElement = (Value) unwrappedFieldElement.getValue();
        unwrappedFieldElementObject = unwrappedFieldElement.getValue();
      }
      // Decided from the element before apply, so an element that apply replaces is still walked
      // when this test held.
      boolean isFieldElementFieldAddressable = unwrappedFieldElementObject instanceof FieldAddressable;

      if (richTextTypeSet.contains(unwrappedFieldElement.getType())) {
        try {
          fieldElement = apply(fieldElement, label, context, evalPath);
          fieldElementObject = fieldElement.getValue();
        } catch (IssuedException e) {
          // if we were able to detect that this field blows up in this case, don't suppress below.
          throw e;
        } catch (Exception e) {
          // Any other failure keeps the element as it was before apply, and the loop moves on.
          LOG.warn("Error while applying", e);
        }
      }
      if (isFieldElementFieldAddressable) {
        fieldElement = razeFieldAddressable(fieldElement, fieldElementObject, label, context, evalPath, richTextTypeSet);
      }
      resultFieldArray[i] = typeOf.castStorage(fieldElement, context);
    }

    return type.valueOf(resultFieldArray);
  }

  /**
   * Lists are rebuilt first. Variant layers are then peeled only to inspect the real object and
   * type, and the wrapped field itself is what gets passed on. Field-addressable content is walked
   * before the node is applied, so inner formatted text is checked before its container. The
   * filter test uses the type seen before the fields were walked.
   */
  private Value raze(Value field, String label, AppianScriptContext context, EvalPath evalPath, Set<Type<?>> richTextTypeSet) {
    Object object = field.getValue();
    Type type = field.getType();
    if (object != null && type.isListType()) {
      field = razeList(field, label, context, evalPath, richTextTypeSet);
      object = field.getValue();
    }
    Value unwrappedField = field;
    Object unwrappedObject = object;
    while (unwrappedField.getValue() instanceof Variant) {
      unwrappedField = (Value) unwrappedField.getValue();
      unwrappedObject = unwrappedField.getValue();
    }

    if (unwrappedObject instanceof FieldAddressable) {
      // The outer object, possibly still a Variant, is passed on; razeFieldAddressable unwraps it
      // itself.
      field = razeFieldAddressable(field, object, label, context, evalPath, richTextTypeSet);
    }

    if (richTextTypeSet.contains(unwrappedField.getType())) {
      try {
        return apply(field, label, context, evalPath);
      } catch (IssuedException e) {
        // if we were able to detect that this field blows up in this case, don't suppress below.
        throw e;
      } catch (Exception e) {
        LOG.warn("Error while applying", e);
        return field;
      }
    }

    return field;
  }

  /**
   * A Variant is unwrapped one layer per recursion and the result is rewrapped in the outer type.
   * Otherwise every field is razed by index and all are written back with setAll. For example, a
   * three-field record sends indices {0,1,2} with three razed values.
   */
  private Value razeFieldAddressable(Value fieldAddressable, Object fieldsObject, String label, AppianScriptContext context, EvalPath evalPath,
      Set<Type<?>> richTextTypeSet) {
    if (fieldAddressable.getValue() instanceof Variant) {
      Type type = fieldAddressable.getType();
      Variant variant = (Variant) fieldAddressable.getValue();
      return type.valueOf(razeFieldAddressable(variant, variant.getValue(), label, context, evalPath, richTextTypeSet));
    }
    Type type = fieldAddressable.getType();
    FieldAddressable fields = (FieldAddressable) fieldsObject;
    int fieldCount = fields.size();
    Value[] fieldsAfterRaze = new Value[fieldCount];
    int[] indices = new int[fieldCount];
    for (int i = 0; i < fieldCount; i++) {
      Value field = fields.getValueAtIndex(i);
      fieldsAfterRaze[i] = raze(field, label, context, evalPath, richTextTypeSet);
      indices[i] = i;
    }

    return type.valueOf(fields.setAll(context.getSession(), indices, fieldsAfterRaze));
  }

  /**
   * Uses the key given to the constructor; the package-level overload lets a caller supply a
   * different key.
   */
  private Value apply(Value maybeToString, String label, AppianScriptContext context, EvalPath evalPath) {
    return apply(maybeToString, this.bundle, label, context, evalPath);
  }

  static Type getFormattedListType() {
    return Type.getType(FormattedListConstants.QNAME);
  }

  /**
   * Reports an error dictionary through its own bundle and appendedArg fields, with the label
   * placed between them.
   */
  private static IssuedException dictionaryException(Value argument, String label, AppianScriptContext context, EvalPath evalPath) {
    Dictionary dictionary = (Dictionary) argument.getValue();
    Value bundle = dictionary.getValue("bundle");
    Value appendedArg = dictionary.getValue("appendedArg");
    return RichTextDisplayField.resourceAppianInternalException(
        context,
        new Value[] { bundle, Type.STRING.valueOf(label), appendedArg },
        evalPath);
  }

  /**
   * A dictionary with a non-null isError field reports itself. Otherwise the message gets the
   * bundle, the label and a type name, where a formatted list is named RichTextNumberedList or
   * RichTextBulletedList by its ordered flag.
   */
  private static IssuedException applyException(Value argument, boolean isList, String bundle, String label, AppianScriptContext context, EvalPath evalPath) {
    // If it's a dictionary that represents an error, report that error's message preferentially
    if (Type.DICTIONARY.equals(argument.getType())) {
      Value isErrorCheck = Data.select(argument, IS_ERROR_INDICES, Type.NULL.valueOf(null), context);
      if (!isErrorCheck.isNull()) {
        return dictionaryException(argument, label, context, evalPath);
      }
    }

    boolean ordered = Data.select(argument, ORDERED_INDICES, BOOLEAN_FALSE, context).booleanValue();
    // The message key is the bundle passed in; for list items the caller chooses it by the list's
    // ordered flag.
    String b = bundle;
    return RichTextDisplayField.resourceAppianInternalException(
      context,
      new Value[] {
        Type.STRING.valueOf(b),
        Type.STRING.valueOf(label),
        Type.STRING.valueOf( getFormattedListType().equals(argument.getType()) ? (ordered ? "RichTextNumberedList" : "RichTextBulletedList") : argument.getType().getTypeName())
      },
      evalPath
    );
  }

  // Return What should fix, returns null if no fix necessary. Some of the raw values are allowed, and this choice made based
  // entirely on the type of argument.
  private Object applyInner(
    Value argument,
    boolean isList,
    Set<Type<?>> types,
    Type typeOfArgument,
    String bundle,
    String label,
    AppianScriptContext context,
    EvalPath evalPath
  ) {

    // Checks run in order: the allowed set, then icon widgets, then the raw-type cast. A value
    // matching an earlier check is kept untouched.
    if (ContainsTypes.containsTypes(argument, types)) {
      return null;
    } else if (Type.getType(IconWidgetConstants.QNAME).equals(argument.getType())) {
      // An IconWidget is accepted as it is.
      return null;
    // Note, that we still allow these weird raw types, so if they are still here, cast them
    } else if (ContainsTypes.containsTypes(argument, richTextTypes.getAllowedRawTypes())) {
      Object argumentAsObject = argument.getValue();
      // Raw values are cast to string and then to the list's element storage. Null in and null
      // out, or an equal result, counts as no change and returns null, so the caller makes no
      // copy.
      Object finalObject = typeOfArgument.castStorage(Type.STRING.cast(argument, context), context);
      if (finalObject == null && argumentAsObject == null) {
        return null;
      } else if (finalObject != null && finalObject.equals(argumentAsObject)) {
        return null;
      } else {
        return finalObject;
      }
    } else {
      throw applyException(argument, isList, bundle, label, context, evalPath);
    }
  }

  /**
   * Removes at most one Variant layer, so the type checks in apply see the wrapped value.
   */
  private static Value devariantSingleLevel(Value value) {
    return (value.getValue() instanceof Variant) ? (Value) value.getValue() : value;
  }

  /*
   * Checks the values of a formatted text (or the items of a formatted list): allowed raw values are
   * cast to strings, and anything of an unsupported type raises an error.
   */
  Value apply(Value maybeToString, String bundle, String label, AppianScriptContext context, EvalPath evalPath) {
    // Kept so that early returns and the final update use the value as passed, wrapper included.
    Value original = maybeToString;

    maybeToString = devariantSingleLevel(maybeToString);

    Type formattedListType = getFormattedListType();

    // A formatted list keeps its content under items and anything else under values. A node with
    // no list there, or a null array, is returned unchanged.
    boolean isList = formattedListType.equals(maybeToString.getType());
    String index = isList ? "items" : "values";
    Value[] indices = new Value[] { Type.STRING.valueOf(index)};

    Value wholeArgument = Data.select(maybeToString, indices, Type.NULL.valueOf(null), context);

    if (!wholeArgument.getType().isListType()) return original;

    Object[] argumentValues = (Object[]) wholeArgument.getValue();

    if (argumentValues == null) return original;

    Object[] argumentResultValues = null;

    // List items and formatted text values are checked against different allowed sets.
    Set<Type<?>> types = isList ? richTextTypes.getRichTextListItemTypes() : richTextTypes.getRichTextUnionRichTextListTypes();

    Type typeOfArgument = wholeArgument.getType().typeOf();

    // For list items, the message key follows the list's ordered flag; otherwise the given bundle
    // is used.
    String itemBundle = !isList ? bundle : (Data.select(maybeToString, ORDERED_INDICES, BOOLEAN_FALSE, context).booleanValue()
        ? "sysrule.richTextNumberedList.invalidItemsType" : "sysrule.richTextBulletedList.invalidItemsType");

    // Copy-on-write: the array is cloned only at the first replacement. For three values where
    // only the second needs a cast, one clone is made and index 1 is replaced. If nothing changes,
    // the original value is returned without allocation.
    for (int i = 0, length = argumentValues.length; i < length; i ++) {
      Object finalObject = applyInner(
          Devariant.devariant( typeOfArgument.valueOf(argumentValues[i])),
          isList,
          types,
          typeOfArgument,
          itemBundle,
          label,
          context,
          evalPath
      );

      if (finalObject != null) {
        if (argumentResultValues == null) {
          argumentResultValues = argumentValues.clone();
        }
        argumentResultValues[i] = finalObject;
      }
    }

    if (argumentResultValues == null) {
      return original;
    }

    Value valueToUpdate = wholeArgument.getType().valueOf(argumentResultValues);
    // The new list is written back under the same selector into original rather than into the
    // unwrapped value.
    return Data.update(original, indices, valueToUpdate, context);
  }
}
