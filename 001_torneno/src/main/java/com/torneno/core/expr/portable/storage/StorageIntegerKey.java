/*
 * Writes and reads integer id values as JSON in one of three shapes chosen by the context. The
 * shapes are a flattened variant object carrying a type field plus the value field, an object
 * holding only the value field, or a bare number. Reading accepts either an object, decoded as a
 * typed value whose payload must be an Integer, or a plain integer. The value field's key is the
 * JSON constants' integer value key.
 */
package com.torneno.core.expr.portable.storage;

import com.torneno.core.expr.portable.JsonConstants;
import com.torneno.core.expr.portable.JsonContext;
import com.torneno.core.expr.portable.JsonReader;
import com.torneno.core.expr.portable.JsonRuntimeException;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;

import java.io.IOException;
import java.io.Serializable;
import java.io.Writer;

public class StorageIntegerKey extends StorageInteger implements ToJsonFields<Integer> {
  private static final long serialVersionUID = 1L;
  private static final StorageIntegerKey INSTANCE = new StorageIntegerKey();

  protected StorageIntegerKey() {
  }

  public static StorageIntegerKey getInstance() {
    return INSTANCE;
  }

  @Override
  public StorageIntegerKeyArray getArrayStorage() {
    return StorageIntegerKeyArray.getInstance();
  }

  @Override
  public void toJson(JsonContext jsonContext, Writer writer, Integer value, Type type) throws IOException {
    JsonConstants jsonConstants = jsonContext.getJsonConstants();
    if (jsonContext.isFlattenVariant()) {
      // For flattened variants, we're collapsing the typeJsonEnum wrapping json object into the JSON object containing
      //   the value. The order of fields in the emitted JSON is irrelevant.
      writer.write('{');
      writer.write('"');
      writer.write(jsonConstants.getTypeKey());
      writer.write("\":");
      jsonContext.getTypeJsonEnumOverride()
        .orElse(TypeJsonEnum.ID_QNAME_LOCAL)
        .toJson(writer, type);
      // Null and the Integer.MIN_VALUE marker leave only the type field; otherwise the value field
      // follows it, which is why a leading comma is requested.
      if (value != null && value != Integer.MIN_VALUE) {
        toJsonFields(true, jsonContext.getLowerLevelContext(), writer, value, type);
      }
      writer.write('}');
    } else if (jsonContext.isAnnotateIds()) {
      writer.write('{');
      // No field has been written inside these braces yet, so no comma comes before the value
      // field; a null value is still passed through to the writer.
      toJsonFields(false, jsonContext.getLowerLevelContext(), writer, value, type);
      writer.write('}');
    } else {
      toJson(writer, value);
    }
  }

  @Override
  public void toJsonFields(boolean alreadyHasOutputItems, JsonContext jsonContext, Writer writer, Integer value,
      Type type) throws IOException {
    if (alreadyHasOutputItems) {
      writer.write(',');
    }
    writer.write('"');
    writer.write(getJsonValueKey(jsonContext.getJsonConstants()));
    writer.write("\":");
    toJson(writer, value);
  }

  @Override
  public Integer fromJson(Type type, JsonReader reader) throws IOException {
    Serializable token = reader.peekToken();
    // An opening brace means an object wrapper; anything else is read with nextInteger.
    if (token == JsonReader.OPEN_BRACE) {
      // it's an object containing the id and possibly other things
      Value v = StorageVariant.readTypedValueAfterOpenBrace(reader);
      if (v == null) {
        return null;
      }
      Object o = v.getValue();
      if (o == null) {
        return null;
      } else if (o instanceof Integer) {
        return (Integer)o;
      } else {
        // A typed value whose payload is not an Integer is reported as a type mismatch between the
        // requested type and the one read.
        throw JsonRuntimeException.receivedButExpected(type, v.getType());
      }
    } else {
      return reader.nextInteger();
    }
  }

  @Override
  public String getJsonValueKey(JsonConstants jsonConstants) {
    return jsonConstants.getIntegerValueKey();
  }
}
