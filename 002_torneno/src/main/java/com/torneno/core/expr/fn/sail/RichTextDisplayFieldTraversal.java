/*
 * Walks a value that may hold rich text, converting raw items to text and raising a labelled error
 * for items of unsupported types. raze descends through lists and field-addressable records,
 * unwrapping any depth of variant, and calls apply on each value the RichTextTypes filter accepts.
 * Nested record fields are rewritten in place through setValueAtIndex and list slots through
 * direct writes into the storage array. The static apply handles one value: it selects its items
 * or values list, runs applyInner on each element and returns an updated copy only if some element
 * changed. An instance keeps its bundle key and label for error messages and remembers whether any
 * applied value was a FormattedList.
 */
package com.torneno.core.expr.fn.sail;

import com.torneno.core.Data;
import com.torneno.core.data.Dictionary;
import com.torneno.core.data.FieldAddressable;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.exceptions.IssuedException;
import com.torneno.core.expr.fn.convert.Traversal;
import com.torneno.core.expr.fn.info.ContainsTypes;
import com.torneno.core.expr.fn.ref.Devariant;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import org.apache.log4j.Logger;

/**
 * A traversal that operates over values assumed to contain rich text.
 *
 * Lists and field-addressable values are updated in place; raw items inside rich text
 * values and lists are converted to text, copying their value arrays only when something changes.
 */
public class RichTextDisplayFieldTraversal
{
    private final static Logger LOG = Logger.getLogger(Traversal.class);
    
    /**
     * Select paths for the isError and ordered fields; a missing ordered field falls back to
     * BOOLEAN_FALSE.
     */
    private final static Value[] IS_ERROR_INDICES = {Type.STRING.valueOf("isError")};
    private final static Value[] ORDERED_INDICES = {Type.STRING.valueOf("ordered")};
    private final static Value BOOLEAN_FALSE = Type.BOOLEAN.valueOf(0);

	private final String bundle;
	private final String label;
	/**
	 * Sticky flag set by the instance apply; once true it stays true for the life of this
	 * traversal.
	 */
	private boolean isListEverUsed;

	public RichTextDisplayFieldTraversal(String bundle,String label) {
		this.bundle = bundle;
		this.label = label;
	}

	public boolean isListEverUsed() {
		return this.isListEverUsed;
	}

    public Value eval(Value value, AppianScriptContext context)
    {
        return raze(value,context);
    }

    /**
     * Tests the value's own type, so callers pass it only after unwrapping variants.
     */
    private static boolean filterPasses(Value value)
    {
        return RichTextTypes.getFilter().contains(value.getType());

    }

    /**
     * Order matters: list elements are handled first, then the value itself is unwrapped, its
     * fields traversed if it is field-addressable, and finally apply runs on it if the filter
     * accepts it. An IssuedException propagates; any other failure from apply is logged and the
     * value is kept unconverted.
     */
    protected Value raze(Value field, AppianScriptContext context)
    {
        Object object = field.getValue();
        Type type = field.getType();
        if (object != null && type.isListType())
        {
            // set of sub fields, get type, array
            Type typeOf = type.typeOf();
            Object[] fieldArray = (Object[])object;
            // set sub field in list, field index by array index
            for(int i=0, length=fieldArray.length;i<length;i++)
            {
                Object fieldElementObject = fieldArray[i];
                // The filter and field-addressable checks look at the innermost non-variant value,
                // while apply receives the still-wrapped element.
                Value fieldElement = typeOf.valueOf(fieldElementObject);

                Value unwrappedFieldElement=fieldElement;     // field maybe encoded in many levels of variant
                Object unwrappedFieldElementObject=fieldElementObject;

                while(unwrappedFieldElement.getValue() instanceof Variant)
                {
                    unwrappedFieldElement = (Value)unwrappedFieldElement.getValue();
                    unwrappedFieldElementObject=unwrappedFieldElement.getValue();
                }
                boolean isFieldElementFieldAddressable = unwrappedFieldElementObject instanceof FieldAddressable;

                if (filterPasses(unwrappedFieldElement))
                {
                    try
                    {
                        fieldElement = apply(fieldElement,context);
                        fieldElementObject = fieldElement.getValue();
                    }
                    catch (IssuedException error)
                    {
                        throw error;
                    }
                    catch (Exception e)
                    {
                        LOG.warn("Error while applying", e);
                    }
                }
                if (isFieldElementFieldAddressable)      // field record type
                {
                    fieldElement = razeFieldAddressable(fieldElement, fieldElementObject, context);
                }
                // Writes the converted element back into the same storage array, so the list is
                // modified in place.
                fieldArray[i] = typeOf.castStorage(fieldElement,context);
            }
            // Re-reads the storage so object refers to the field's current contents for the steps
            // below.
            object = field.getValue();
        }

        Value unwrappedField=field;
        Object unwrappedObject = object;
        // unwrap all levels of variant
        while(unwrappedField.getValue() instanceof Variant)
        {
            unwrappedField = (Value)unwrappedField.getValue();
            unwrappedObject = unwrappedField.getValue();
        }

        // Record fields are traversed before apply runs on the record itself, so apply sees
        // already-converted nested content.
        if (unwrappedObject instanceof FieldAddressable)
            field = razeFieldAddressable(field,object,context);

        if (filterPasses(unwrappedField))
        {
            try
            {
                return apply(field,context);
            }
            catch (IssuedException error)
            {
                throw error;
            }
            catch (Exception e)
            {
                LOG.warn("Error while applying",e);
            }
        }
        return field;
    }

    /**
     * Unwraps variants to reach the record, then replaces each field with its traversed result in
     * index order, writing through the context's session. Returns the value it was given, since
     * the record was changed in place.
     */
    protected Value razeFieldAddressable(Value fieldAddressable, Object fieldsObject, AppianScriptContext context)
    {
        Value unwrappedFieldElement=fieldAddressable;   // field maybe encoded in many levels of variant
        Object unwrappedFieldElementObject=fieldsObject;

        while(unwrappedFieldElement.getValue() instanceof Variant)
        {
            unwrappedFieldElement = (Value)unwrappedFieldElement.getValue();
            unwrappedFieldElementObject=unwrappedFieldElement.getValue();
        }
        FieldAddressable fields = (FieldAddressable)unwrappedFieldElementObject;  // get field objects in record

        // iterate fields set by field index
        int i = 0;
        int fieldCount = fields.getFieldCount();
        while (i<fieldCount)
        {
            Value field = fields.getValueAtIndex(i); // retrieve each field at index
            // traverse the field recursively
            Value appliedField = raze(field, context);
            // set field back to corresponding field-index
            fields.setValueAtIndex(context.getSession(),appliedField,i);
            i++;
        }
        return fieldAddressable;
    }

	/**
	 * Delegates to the static apply with this traversal's bundle and label, and ORs in whether the
	 * value was a FormattedList, even when nothing in it changed.
	 */
	private Value apply(Value maybeToString, AppianScriptContext context) {
		AnnotatedValue av = apply(maybeToString, bundle, label,context);
		isListEverUsed |= av.isFormattedListType();
		return av.getValue();
	}

	private static Type FORMATTED_LIST_TYPE;


	/**
	 * Looks up the FormattedList type on first use and caches it in the static field.
	 */
	static Type getFormattedListType()
	{
		if(FORMATTED_LIST_TYPE != null)
			return FORMATTED_LIST_TYPE;
		else
		{
			FORMATTED_LIST_TYPE = Type.getType("{http://www.appian.com/ae/types/2009}FormattedList");
			return FORMATTED_LIST_TYPE;
		}
	}


	/**
	 * Pairs a result value with whether the input, after one level of variant unwrapping, was a
	 * FormattedList.
	 */
	static class AnnotatedValue {
		private Value value;
		private boolean formattedListType;
		public AnnotatedValue(Value value,boolean formattedListType) {
			this.value= value;
			this.formattedListType = formattedListType;
		}
		public Value getValue() {
			return this.value;
		}
		public boolean isFormattedListType() {
			return this.formattedListType;
		}
	}

    /* Embeds bundle and appendedArg in the exception to aid in debugging */
    private static IssuedException dictionaryException(Value argument, String label, AppianScriptContext context)
    {
        // An item flagged with isError is already an error record; its own bundle and appendedArg
        // fields are reused with the label so the original message is passed on.
        Dictionary dictionary = (Dictionary) argument.getValue();
        Value bundleValue = dictionary.getValue("bundle");
        Value appendedArgValue = dictionary.getValue("appendedArg");
        return RichTextDisplayField.resourceAppianInternalException(context, new Value[] {bundleValue, Type.STRING.valueOf(label),
            appendedArgValue});
    }

    /**
     * Raises the error for an item that is neither rich text nor an allowed raw type;
     * resourceAppianInternalException always throws, so nothing is actually returned.
     */
    private static IssuedException applyException(Value argument, boolean isList, String bundle, String label, AppianScriptContext context) {
    	// Dictionaries are checked first so an existing error item keeps its own message instead
    	// of getting a type error.
    	if (Type.DICTIONARY.equals(argument.getType()))
    	{
    		Value isErrorCheck = Data.select(argument, IS_ERROR_INDICES, Type.NULL.valueOf(null), context);
    		if (!isErrorCheck.isNull()) return dictionaryException(argument,label,context); //pass the error through
    	}

        // A missing ordered field counts as false, so a list item defaults to the bulleted-list
        // type name. For list items, the bundle key is chosen by the caller from the enclosing list.
        boolean ordered = Data.select(argument, ORDERED_INDICES, BOOLEAN_FALSE, context).booleanValue();
    	String useBundleKey = bundle; 
    	// The third argument names the offending item: a FormattedList is reported as
    	// RichTextNumberedList when ordered is true and RichTextBulletedList otherwise, any other
    	// item by its type name.
    	return RichTextDisplayField.resourceAppianInternalException(context, new Value[]
    	{
    		Type.STRING.valueOf(useBundleKey),
    		Type.STRING.valueOf(label),
    		Type.STRING.valueOf(getFormattedListType().equals(argument.getType()) ? (ordered ? "RichTextNumberedList" : "RichTextBulletedList") : argument.getType().getTypeName())
        });
    }

    // returns null if unchanged
    private static Object applyInner(Value argument, boolean isList, Type[] types, Type typeOfArgument, String bundle, String label, AppianScriptContext context)
    {
        // Items that already hold a rich text type pass through; null tells the caller to keep the
        // original slot.
        if (ContainsTypes.containsTypes(argument, types)) return null; //treat possible rich text types as unchanged, pass through
    	// Allowed raw items are cast to text and then to the list's element storage; null is
    	// returned when old and new storage are both null or equal, so an item whose storage
    	// already matches causes no copy.
    	if (ContainsTypes.containsTypes(argument, RichTextTypes.getAllowedRawTypes()))
	    {
    		Object argumentAsObject = argument.getValue();
	        Object finalObject = typeOfArgument.castStorage(Type.STRING.cast(argument, context), context);
	        if (finalObject == null && argumentAsObject == null) return null;
	        if (finalObject != null && finalObject.equals(argumentAsObject)) return null;
	        return finalObject;
	    }
        throw applyException(argument, isList, bundle, label, context);
    }

    private static Value devariantSingleLevel(Value value)
    {
    	return value.getValue() instanceof Variant ? (Value) value.getValue() : value;
    }

    /**
     * Handles one value: a FormattedList is read through its items field and anything else through
     * values; if that field is absent, not a list, or holds null, the original is returned
     * unchanged. For a list, element errors use the numbered- or bulleted-list invalidItemsType
     * key chosen by its ordered field; otherwise the caller's bundle is used.
     */
    static AnnotatedValue apply(Value maybeToString, String bundle, String label, AppianScriptContext context)
	{
		Value original = maybeToString;
		maybeToString = devariantSingleLevel(maybeToString);

		Type formattedListType = getFormattedListType();
		boolean isList = formattedListType.equals(maybeToString.getType());

		String index = isList ? "items" : "values";
		Value[] indices = {Type.STRING.valueOf(index)};
		Value wholeArgument = Data.select(maybeToString, indices, Type.NULL.valueOf(null), context);
		if (!wholeArgument.getType().isListType()) return new AnnotatedValue(original,isList);
		Object[] argumentValues = (Object[]) wholeArgument.getValue();
		if (argumentValues == null) return new AnnotatedValue(original,isList);

		Object[] argumentResultValues = null;
		//allowed types are either a single rich text item or a list of them
		Type[] types = isList ? RichTextTypes.getRichTextListItemTypes() : RichTextTypes.getRichTextUnionRichTextListTypes();
		Type typeOfArgument = wholeArgument.getType().typeOf();
		String itemBundle = isList ? (Data.select(maybeToString, ORDERED_INDICES, BOOLEAN_FALSE, context).booleanValue() ? "sysrule.richTextNumberedList.invalidItemsType" : "sysrule.richTextBulletedList.invalidItemsType") : bundle;
		for (int i = 0, length = argumentValues.length; i < length; i++) {
            // Each element is fully unwrapped from variants before checking, but replacements are
            // stored in the element storage type of the list.
            Object finalObject = applyInner(Devariant.devariant(typeOfArgument.valueOf(argumentValues[i])), isList, types, typeOfArgument, itemBundle, label, context); 
            if(finalObject != null) {
	            // Copy on first change only: with values [a, b, c] where only b converts, the
	            // array is cloned at index 1 and the result is [a, b', c], while the selected
	            // array is left as it was.
	            if (argumentResultValues == null) argumentResultValues = (Object[]) argumentValues.clone();
	            argumentResultValues[i] = finalObject;
	        }
	   	}
		if (argumentResultValues == null) return new AnnotatedValue(original,isList);
        // The update is applied to the original, still-wrapped argument at the same items or
        // values path.
        return new AnnotatedValue(Data.update(original, indices, wholeArgument.getType().valueOf(argumentResultValues), context),isList);
    }
}
