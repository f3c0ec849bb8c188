/*
 * TypedValue built from another typed value by the TypedValue constructor, additionally carrying a
 * Writer that getWriter returns.
 */
package com.torneno.core;

import com.torneno.suiteapi.expression.Writer;
import com.torneno.suiteapi.type.TypedValue;

public class DelayedWriteTypedValue extends TypedValue
{

	private Writer writer;

	public DelayedWriteTypedValue(Writer writer, TypedValue value)
	{
		super(value);
		this.writer = writer;
	}

	public Writer getWriter()
	{
		return writer;
	}
	
}
