package com.torneno.core.expr.fn.text;

import com.torneno.core.Structure;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.bind.StructureBindings;
import com.torneno.core.expr.fn.Signature;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.structure.StructureTypes;

/**
 Given two text parameters &lt;KEY&gt; and &lt;VALUE&gt;, which have content K and V respectively, the key() function will return &lt;KEY&gt;=&lt;VALUE&gt;. This is the same as concatenating the Key Name with an equal sign and then adding the Key Value.
 <br>
 <b>Usage</b>:
 <br><br>
 <code>
           result = KEY("item", "patty cake")</code>
 returns "item=patty cake".
 <br><br>
 <br>
 */
public class Key
      extends Signature {

    public static final String EQUALS = "=";

    public Key () {
        super(Type.STRING, new Type[] {Type.STRING, Type.STRING});
    }

    @Override
    protected Value op(boolean[] scalar,
                       Value[] params,
                       AppianScriptContext context) {

        String key = (String) params[0].getValue();
        String value = (String) params[1].getValue();

        return Type.STRING.valueOf(key(key, value));
    }


    public static String key(String key, String value) {
        // Java string concatenation renders null as "null", so key(null, "v") returns "null=v".
        return key + EQUALS + value;
    }

    @Override
    public Structure analyze(final StructureBindings context,
                             final String[] bodyFlags,
                             final Structure... body) {
        return new StructureTypes(Type.STRING,Type.LIST_OF_STRING );
    }


}
