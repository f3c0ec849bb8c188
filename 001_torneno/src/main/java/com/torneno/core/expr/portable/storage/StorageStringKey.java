/*
 * String storage for key-like values, with JSON in two forms. In the flattened variant form the
 * value is wrapped in an object with a type key and a value field. Otherwise it is a bare JSON
 * string. fromJson accepts either shape. When the type is USERNAME, usernameUuidTransformation
 * maps the value through the supplied transformer and keeps the original value if the user is
 * unknown.
 */
package com.torneno.core.expr.portable.storage;

import com.torneno.core.expr.portable.JsonConstants;
import com.torneno.core.expr.portable.JsonContext;
import com.torneno.core.expr.portable.JsonReader;
import com.torneno.core.expr.portable.JsonRuntimeException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.common.exceptions.InvalidUserException;

import java.io.IOException;
import java.io.Serializable;
import java.io.Writer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StorageStringKey extends StorageString implements ToJsonFields<String> {
    private static final Logger LOG = LoggerFactory.getLogger(StorageStringKey.class);
    private static final long serialVersionUID = 1L;

    private static final StorageStringKey INSTANCE = new StorageStringKey();

    protected StorageStringKey() {}

    public static StorageStringKey getInstance() {
        return INSTANCE;
    }

    @Override
    public StorageStringKeyArray getArrayStorage() {
        return StorageStringKeyArray.getInstance();
    }

    @Override
    public Class getStorageClass() {
        return String.class;
    }

    @Override
    public String usernameUuidTransformation(String value, Type type, UserUuidTransformer uuidToUsernameMap) {
        // Values of any type other than Type.USERNAME are returned untouched.
        if (!Type.USERNAME.equals(type)) {
            return value;
        }

        String uuid = value;
        try {
            uuid = uuidToUsernameMap.transform(value);
        } catch (InvalidUserException e) {
            // An unknown user is only logged at warn level; the untransformed input value is
            // returned.
            LOG.warn("User does not exist", e);
        }

        return uuid;
    }

    @Override
    public void toJson(JsonContext jsonContext, Writer writer, String value, Type type) throws IOException {
        // Flattened output looks like {"<typeKey>":<type>,"<valueKey>":"text"}; the type is
        // written using the context's enum override, or ID_QNAME_LOCAL when there is none.
        if (jsonContext.isFlattenVariant()) {
            writer.write('{');
            writer.write('"');
            JsonConstants jsonConstants = jsonContext.getJsonConstants();
            writer.write(jsonConstants.getTypeKey());
            writer.write("\":");
            jsonContext.getTypeJsonEnumOverride().orElse(TypeJsonEnum.ID_QNAME_LOCAL).toJson(writer, type);

            // A null value omits the value field, so the object contains only the type entry.
            if (value != null) {
                // Passes true because the type entry has already been written, so the value field
                // needs a leading comma.
                toJsonFields(true, jsonContext.getLowerLevelContext(), writer, value, type);
            }

            writer.write('}');
        } else {
            toJsonWriter(writer, value);
        }
    }

    @Override
    public void toJsonFields(boolean alreadyHasOutputItems, JsonContext jsonContext, Writer writer, String value,
            Type type) throws IOException {
        // The comma is added only when earlier fields exist, which keeps the object valid JSON
        // when this is the first field.
        if (alreadyHasOutputItems) {
            writer.write(',');
        }
        writer.write('"');
        writer.write(getJsonValueKey(jsonContext.getJsonConstants()));
        writer.write("\":");
        toJsonWriter(writer, value);
    }

    @Override
    public String fromJson(Type type, JsonReader reader) throws IOException {
        Serializable token = reader.peekToken();
        // An opening brace means the wrapped typed form: the wrapped value is read as a variant,
        // and null is returned if either the value or its contents are null.
        if (token == JsonReader.OPEN_BRACE) {
            Value v = StorageVariant.readTypedValueAfterOpenBrace(reader);
            if (v == null) {
                return null;
            }

            Object o = v.getValue();
            if (o == null) {
                return null;
            }

            if (o instanceof String) {
                return (String) o;
            }

            // A wrapped value whose contents are not a String is rejected with the declared type
            // and the received type.
            throw JsonRuntimeException.receivedButExpected(type, v.getType());
        }

        return reader.nextString();
    }

    @Override
    public String getJsonValueKey(JsonConstants jsonConstants) {
        return jsonConstants.getStringKeyValueKey();
    }
}
