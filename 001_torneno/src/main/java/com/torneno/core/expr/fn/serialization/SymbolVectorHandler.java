/*
 * Serializes a string array as consecutive UTF-8 symbols by handing every element to
 * SymbolHandler.INSTANCE; each symbol is the string's bytes up to its first zero byte, then one
 * zero terminator, and the vector uses type id -4.
 */
package com.torneno.core.expr.fn.serialization;

import com.torneno.core.expr.exceptions.DataHandlingException;

import java.nio.ByteBuffer;

final class SymbolVectorHandler extends MultipleHandler<String[]> {

	private static final int SYMBOL_VECTOR_TYPE_ID = -4;

	static final SymbolVectorHandler INSTANCE = new SymbolVectorHandler();

	private SymbolVectorHandler() {
		super(SYMBOL_VECTOR_TYPE_ID);
	}

	@Override
	int count(String[] value) {
		return value.length;
	}

	@Override
	String[] readAll(ByteBuffer byteBuffer, int count) {
		// Every symbol takes at least its terminator byte, so a count larger than the remaining
		// bytes cannot fit and is rejected before the array is allocated.
		if (byteBuffer.remaining() < count) {
			throw DataHandlingException.invalidBytesException();
		}
		String[] value = new String[count];
		SymbolHandler symbolHandler = SymbolHandler.INSTANCE;
		for (int i = 0; i < count; i++) {
			value[i] = symbolHandler.readValue(byteBuffer);
		}
		return value;
	}

	//Assumes byteBuffer has sufficient remaining bytes. Will fail (with BufferOverflowException, rather than exit gracefully) if otherwise.
	@Override
	void writeAll(ByteBuffer byteBuffer, String[] values) {
		SymbolHandler symbolHandler = SymbolHandler.INSTANCE;
		for (String value : values) {
			symbolHandler.writeValue(byteBuffer, value);
		}
	}

	@Override
	int sizeAll(String[] values) {
		int size = 0;
		for (String value : values) {
			// Mirrors writeValue, e.g. {"ab","c"} sizes to 3 + 2 = 5.
			size += 1 + SymbolHandler.strlen(SymbolHandler.getBytes(value)); //1 is for trailing null
		}
		return size;
	}
}
