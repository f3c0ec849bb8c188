/*
 * Value that copies the type and content of an existing Value and pairs them with a Writer; the
 * constructor is protected, so only this package and subclasses create instances.
 */
package com.torneno.core;

import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.expression.Writer;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

public class DelayedWriteValue extends Value
{
	private Writer writer;
	
	protected DelayedWriteValue(Writer writer, Value value)
		throws InvalidTypeException
	{
		super(value.getType(), value.getValue());
		this.writer = writer;
	}

	public Writer getWriter()
	{
		return this.writer;
	}
	
}
