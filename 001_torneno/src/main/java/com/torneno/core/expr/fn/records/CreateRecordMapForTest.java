/*
 * Builds a typed record map value from a plain map, optional hidden attributes and a record type
 * UUID. eval checks the three arguments and returns the proxy type's null value when the map is
 * null. Otherwise it assembles hidden attributes with the record type first, then the caller's
 * entries, then a default version entry if none was given. It then wraps the map's keys and values
 * in a RecordMap of the proxy type for that UUID.
 */
package com.torneno.core.expr.fn.records;

import com.torneno.core.data.HiddenAttributes;
import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.data.RecordMap;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.PublicFunction;
import com.torneno.core.expr.portable.RecordProxyDatatypeUtils;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CreateRecordMapForTest extends PublicFunction {

    public static final String FN_NAME = "createRecordMapForTest";
    public static final Id FN_ID = new Id(Domain.SYS, FN_NAME);
    private static final String[] KEYWORDS = {"map", "hiddenAttributes", "recordTypeUuid"};

    public CreateRecordMapForTest() {
        this.setKeywords(KEYWORDS);
    }

    @Override
    public Value eval(EvalPath evalPath, Value[] params, AppianScriptContext context) throws ScriptException {
        // All three arguments are required, though the second may be null.
        check(params, 3, 3);

        // && binds tighter than ||, so this fails when the first argument isn't a map, the second
        // is neither a map nor null, or the third isn't a string.
        if (params[0].getType() != Type.MAP
                || (params[1].getType() != Type.MAP) && !params[1].isNull() || params[2].getType() != Type.STRING) {
            throw new IllegalArgumentException("Requires two Maps and a String, but received a "
                    + params[0].getType() + ", a " + params[1].getType() + ", and a " + params[2].getType());
        }

        String uuid = (String) params[2].getValue();
        ImmutableDictionary map = (ImmutableDictionary) params[0].getValue();

        if (map == null) {
            return RecordProxyDatatypeUtils.getProxyType(uuid).nullValue();
        }

        Value recordType = context.getExpressionEnvironment()
                .getLiteralStorageTypeFactory()
                .createRecordTypeValue(uuid);

        List<String> hiddenKeys = new ArrayList<>();
        List<Value> hiddenValues = new ArrayList<>();
        // recordType always comes first and is built from the UUID; a recordType entry among the
        // caller's attributes is dropped in the loop below.
        hiddenKeys.add("recordType");
        hiddenValues.add(recordType);
        boolean hasVersion = false;
        if (!params[1].isNull()) {
            ImmutableDictionary paramHiddenAttributes = (ImmutableDictionary) params[1].getValue();
            for (Map.Entry<String, Value> entry : paramHiddenAttributes.entrySet()) {
                if (!"recordType".equals(entry.getKey())) {
                    // A caller-supplied V entry is kept as given and stops the default version
                    // from being added after the loop.
                    if ("V".equals(entry.getKey())) {
                        hasVersion = true;
                    }
                    hiddenKeys.add(entry.getKey());
                    hiddenValues.add(entry.getValue());
                }
            }
        }

        if (!hasVersion) {
            hiddenKeys.add("V");
            hiddenValues.add(HiddenAttributes.CURRENT_VERSION_VALUE);
        }

        ImmutableDictionary hiddenAttributes = new ImmutableDictionary(hiddenKeys, hiddenValues);

        // Values are read by index from the map and passed with map.getKeys() to the RecordMap.
        Value[] values = new Value[map.size()];
        if (values != null) {
            for (int i = 0; i < values.length; i++) {
                values[i] = map.getValueAtIndex(i);
            }
        }

        return RecordProxyDatatypeUtils.getProxyType(uuid)
                .valueOf(new RecordMap(map.getKeys(), values, hiddenAttributes));
    }
}
