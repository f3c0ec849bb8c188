package com.torneno.core.data;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.LocalSideEffectListener;
import com.torneno.core.expr.SaveRequest;
import com.torneno.core.expr.portable.Value;

import java.util.Optional;

/**
 * Represents an object which can be dereferenced with an optional index and set to a new value.
 */
public interface Referable {
	/**
	 * Dereference with an index.
	 */
	abstract public Object dereference(int indices);

	/**
	 * Returns the deep dereference of the referable. This involves dereferencing
	 * a reference to a reference (and so on) as well as dereferencing list and dictionary elements.
	 * A cast to null value is performed for IndirectReferences containing a null value.
	 * @return A fully dereferenced value represented as a Value (including within lists and dictionaries).
	 */
	abstract public Value dereference();

	/**
	 * Returns the deep dereferenced value of the referable.
	 * No cast to null value is performed.
	 */
	abstract public Value dereferenceNoNullCast();

	/**
	 * Dereference with an index, without a null cast.
	 */
	abstract public Object dereferenceNoNullCast(int index);

	/**
	 * Returns the current referred value without side effects.
	 */
	abstract public Value getValue();

	/**
	 * Returns the current referred value without side effects.
	 * Null cast is not performed.
	 */
	abstract public Value getValueNoNullCast();

	/**
	 * Sets the value of the referable.
	 *
	 * @param newValue the new value
	 * @param currentSaveRequestNotNull true if there is a current save request.
	 * @param localSideEffectListener The listener responsible for handling local
	 * variable side effects.
	 * @param sideEffectSaveRequest the SaveRequest that this value results from, or null
	 */
	abstract public SetValueResult setValue(Value newValue,
			boolean currentSaveRequestNotNull,
			LocalSideEffectListener localSideEffectListener,
			SaveRequest sideEffectSaveRequest);


	/**
	 * Sets the value of the reference without external writes.
	 *
	 * @param newValue the new value
	 * @param indices an array of indices to set a value in a list or dictionary
	 * @param currentSaveRequestNotNull true if there is a current save request.
	 * @param localSideEffectListener The listener responsible for handling local
	 * variable side effects.
	 * @param sideEffectSaveRequest the SaveRequest that this value results from, or null
	 */
	abstract public SetValueResult setValueNoExternalWrites(Value newValue, Optional<Value[]> indices,
			boolean currentSaveRequestNotNull,
			LocalSideEffectListener localSideEffectListener,
			SaveRequest sideEffectSaveRequest);

	/**
	 * Returns the current id of the referable.
	 *
	 * @return the id
	 */
	abstract public Id getId();

	/**
	 * Provide access to the underlying scope that this might occur in.
	 */
	abstract public AppianScriptContext getContext();
}
