package com.torneno.core.expr.fn.ref;

import com.torneno.core.Constants;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

/**
 * Converts heterogeneous lists containing {@link Variant Variant} values back
 * into primitive lists where all elements share the same type.
 */
public class Devariant extends Function implements Constants {
    public static final String FN_NAME = "devariant_appian_internal";
    public static final Id FN_ID = new Id(Domain.FN, FN_NAME); 

	private final static long serialVersionUID = 1L;

	@Override
	public Value eval(EvalPath ep, Value[] args, final AppianScriptContext context) {
		check(args, 1);
		return devariant(args[0]);
	}

	/**
	 * Unwraps nested variants and, for a list of variants whose elements all
	 * have the same type, returns the equivalent typed list. Otherwise the
	 * unwrapped value is returned unchanged.
	 */
	public static Value devariant(Value value) {

		try {

			while (value.getValue() instanceof Variant) { // unwrap nested variants
				final Variant variant = (Variant)value.getValue();
				value = variant;
			}

			if (!Type.LIST_OF_VARIANT.equals(value.getType())) {
				return value; // not a list
			}

			Object arrayObject=value.getValue();

			if (!(arrayObject instanceof Object[])) {
				return value;
			}

			Object[] array=(Object[]) arrayObject;

			int length=array.length;

			if (length == 0) {
				return value;
			}

			// Assumes the first element is a Variant. If the cast fails, the catch returns the
			// input unchanged.
			Variant variant=(Variant)array[0];

			// A single element becomes a one-element list of its unwrapped value. An element that
			// is already a list is returned as is, not nested.
			if (length == 1) {
				value = variant;
				while (value.getValue() instanceof Variant) {
					value = (Variant) value.getValue();
				}
				if (value.getType().isListType()) { // if it's already a list, don't make it a list
					return value;
				}
				final Type listOf = value.getType().listOf();
				return listOf.valueOf(value.getValue());
			}
			// The first element fixes the target type. Every other element must unwrap to exactly
			// its component type, or the input is returned unchanged.
			Type targetListType = variant.getType();
			if (!targetListType.isListType()) {
				targetListType = targetListType.listOf();
			}
			if (targetListType == null) {
				return value;
			}


			final Type targetComponentType = targetListType.typeOf();

			if (targetComponentType == null) {
				return value;
			}



			Object[] target = targetComponentType.newArray(length);
			for (int i=0; i<length; i++) {
				Object o=array[i];
				if (o instanceof Variant) {
					Value var=(Value)o;
					while (var.getValue() instanceof Variant) {
						var = (Variant) var.getValue();
					}
					// Rebuilds the innermost variant as a plain value of its own type before
					// comparing types.
					if (var instanceof Variant) {
						Variant variantElement = (Variant) var;
						var = variantElement.getType().valueOf(variantElement.getValue());
					}
					if (!var.getType().equals(targetComponentType)) {  // element type differs from the first element's type
						return value;
					}
					target[i] = var.getValue();
					continue;
				}
				// Null elements stay null in the typed array.
				if (o != null) {  // non-variant elements cannot be converted
					return value;
				}
			}
			return targetListType.valueOf(target);
		} catch (Exception e) {
			// Any failure returns the value as unwrapped so far instead of throwing.
			return value;
		}

	}
}
