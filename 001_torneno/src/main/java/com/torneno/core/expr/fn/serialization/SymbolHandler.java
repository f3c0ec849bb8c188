package com.torneno.core.expr.fn.serialization;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

final class SymbolHandler extends DataHandler<String> {

	static final String CHARACTER_ENCODING = "UTF-8";
	
	private static final int SYMBOL_TYPE_ID = 4;
	private static final int SYMBOL_SIZE_OFFSET = 5;

	static final SymbolHandler INSTANCE = new SymbolHandler();
	
	private SymbolHandler() {
		super(SYMBOL_TYPE_ID);
	}

	@Override
	String readValue(ByteBuffer byteBuffer) {
		// The slice shares bytes with byteBuffer but has its own position, so this scan leaves
		// byteBuffer unmoved. It stops one past the null: for "ab\0" the position is 3 and the
		// array gets 2 bytes. With no null left, get() throws BufferUnderflowException.
		ByteBuffer temp = byteBuffer.slice();
		while (temp.get() != 0); //advance to trailing null

		byte[] symbolBytes = new byte[temp.position() - 1]; //Ensure does not include trailing null
		byteBuffer.get(symbolBytes);
		byteBuffer.get(); //skip trailing null
		try {
			return new String(symbolBytes, CHARACTER_ENCODING);
		} catch (UnsupportedEncodingException uee) {
			throw new RuntimeException(uee);
		}
	}

	//Assumes byteBuffer has sufficient remaining bytes. Will fail (with BufferOverflowException, rather than exit gracefully) if otherwise.
	@Override
	void writeValue(ByteBuffer byteBuffer, String value) {
		byte[] bytes = getBytes(value);
		// Only bytes before the first embedded zero byte are written, so a string containing a
		// null character is cut short there. sizeValue uses the same strlen.
		byteBuffer.put(bytes, 0, strlen(bytes));
		byteBuffer.put((byte) 0); //strlen stops at the first null. Do not forget to include trailing null
	}

	@Override
	int sizeValue(String value) {
		// For "abc" this is 5 + 3 = 8. A null string encodes as empty and sizes to 5.
		return SYMBOL_SIZE_OFFSET + strlen(getBytes(value)); 
	}

	static byte[] getBytes(String string) {
		try {
			return string == null ? new byte[0] : string.getBytes(CHARACTER_ENCODING);
		} catch (UnsupportedEncodingException uee) {
			throw new AssertionError(SymbolHandler.class.getName() + ".CHARACTER_ENCODING must be UTF-8 or another universally supported encoding. UTF-8 not supported.");
		}
	}

	static int strlen(byte[] bytes) {
		int l = 0;
		while(l < bytes.length && ( bytes[l] != 0 )) {
			l++;
		}
		return l;
	}
}
