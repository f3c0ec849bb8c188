package com.torneno.core.expr.fn.text;

import com.torneno.core.Structure;
import com.torneno.core.expr.bind.StructureBindings;
import com.torneno.core.expr.fn.Signature;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.structure.StructureTypes;

/**
 * Returns the leftsub-text of a text, starting from the first character.
 * <br>
 * <b>Usage</b>:
 * <br><br>
 * <code>
 * Left(&lt;TEXT&gt;, &lt;LENGTH_IN_CHARACTERS&gt;)</code>
 * takes a subset from the beginning of a text. &lt;LENGTH_IN_CHARACTERS&gt; specifies how many characters from the beginning of &lt;TEXT&gt; should be taken.
 * <br><br>
 * <code>
 * Left("quai dela Poudre", 2)</code>
 * returns "qu".
 * <br>
 <br><b>See Also</b>:
 <br>&nbsp;&bull;   &nbsp;<a href="Right.html" target="details">Right</a>
 <br>&nbsp;&bull;   &nbsp;<a href="Mid.html" target="details">Mid</a>
 */
public class Left extends Signature {

    /**
     * With the length omitted, only the first character is returned.
     */
    private static final int DEFAULT_LENGTH_IN_CHARS=1;

    public Left() {
        super(Type.STRING, new Type[]{Type.STRING, Type.INTEGER});
        setDefaultParameters(null, Type.INTEGER.valueOf(Integer.valueOf(DEFAULT_LENGTH_IN_CHARS)));
    }

    @Override
    protected Value op(boolean[] scalar, Value[] params) {
        String text = (String) params[0].getValue();
        if (text == null) {
            // Null text is treated as empty, so left always receives a non-null string.
            text = "";
        }

        Integer lengthObj = (Integer) params[1].getValue();
        // A null length becomes 0, which yields an empty result.
        int length = lengthObj == null ? 0 : lengthObj;

        return Type.STRING.valueOf(left(text, length));
    }

    public static String left(String text, int length) {
        // Zero or negative lengths give an empty string, and a length past the end returns the
        // whole text instead of throwing. Length counts UTF-16 char units, as substring does.
        if (length < 1) {
            return "";
        } else if (length >= text.length()) {
            return text;
        } else {
            return text.substring(0, length);
        }
    }

	@Override
	public Structure analyze(final StructureBindings context,
			final String[] bodyFlags,
			final Structure... body) {
		return new StructureTypes(Type.STRING,Type.LIST_OF_STRING );
	}

}
