/*
 * Storage for values of Type.NULL. Typed-value conversions always yield null. Delete, insert,
 * select and update ignore their arguments and return a fresh Type.NULL value. JSON must be the
 * null literal in both directions. Anything else fails with a JsonRuntimeException or a reader
 * error. The two JSON methods are final, so subclasses cannot loosen this rule.
 */
package com.torneno.core.expr.portable.storage;

import com.torneno.core.expr.UpdateMode;
import com.torneno.core.expr.portable.JsonContext;
import com.torneno.core.expr.portable.JsonReader;
import com.torneno.core.expr.portable.JsonRuntimeException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.expr.tree.Select;
import com.torneno.suiteapi.type.exceptions.InvalidTypeException;

import java.io.IOException;
import java.io.Writer;

/*
 * Storage for Type.NULL values: every value is null and every operation yields a null value.
 */
public class StorageObjectNull extends StorageObject {
    private static final long serialVersionUID = 1L;

    private static final StorageObjectNull INSTANCE = new StorageObjectNull();

    static final Object[] EMPTY_ARRAY = new Object[0];

    protected StorageObjectNull() {
    }

    public static StorageObjectNull getInstance() {
        return INSTANCE;
    }

    @Override
    public StorageObjectNullArray getArrayStorage() {
        return StorageObjectNullArray.getInstance();
    }

    @Override
    public Object fromTypedValueStorage(final Type<Object> expectedType, final Object typedValueStorage) {
        // Both conversion directions drop their input and give null, whatever the expected type.
        return null;
    }

    @Override
    public Object toTypedValueStorage(final Type<Object> expectedType, final Object storageValue) {
        return null;
    }

    @Override
    protected Value<Object> doDelete(Value<Object> value, Value[] index, Session session) {
        // Index, session and current value are ignored; Type.NULL's valueOf builds the result.
        return Type.NULL.valueOf(null);
    }

    @Override
    protected Value doInsert(Value<Object> value, Value[] indices, Value assignValue, Session session) {
        return Type.NULL.valueOf(null);
    }

    @Override
    protected Value doSelect(Value<Object> value, Select.SelectIndex[] indices, Value defaultValue, Session session, boolean isInsideSysRule) {
        // The default value and the sys-rule flag are ignored as well, so a select never falls
        // back to defaultValue.
        return Type.NULL.valueOf(null);
    }

    @Override
    protected Value doUpdate(Value value, Value[] idx, Value assignValue, UpdateMode updateMode, Session session)
        throws InvalidTypeException {
        return Type.NULL.valueOf(null);
    }

    @Override
    public final void toJson(final JsonContext jsonContext, final Writer writer, final Object value, final Type type)
        throws IOException {
        // Writing a non-null value as NULL is an error, not a silent null.
        if (value != null) {
            throw JsonRuntimeException.receivedButExpected(value, JsonReader.NULL);
        }
        writer.write("null");
    }

    @Override
    public final Object fromJson(final Type type, final JsonReader reader) throws IOException {
        // The reader must produce the null keyword; any other token fails inside expectKeyword.
        reader.expectKeyword(JsonReader.NULL);
        return null;
    }

}
