/*
 * Adapts RecordSearchResult values to the expression engine's storage contract through one shared
 * instance. It converts raw and typed-value inputs, writes values to bytes and JSON, and resolves
 * dot-indexed property selection. Strings are parsed into a RecordSearchResultReference, and a
 * result is then built with the factory from EvaluationEnvironment.getLiteralStorageTypeFactory()
 * from the option name, field uuid, record type uuid and relationship path. Typed storage and deep
 * copies keep the same object. getArrayStorage returns null, although
 * StorageRecordSearchResultArray uses this class as its component storage.
 */
package com.torneno.core.expr.portable.storage;

import com.torneno.core.data.RecordSearchResult;
import com.torneno.core.expr.portable.JsonContext;
import com.torneno.core.expr.portable.JsonReader;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.expr.portable.environment.EvaluationEnvironment;
import com.torneno.core.expr.tree.LiteralObjectReference;
import com.torneno.core.expr.tree.Select;
import com.torneno.core.util.ByteProcessingOutputStream;
import com.torneno.core.util.PortableArrayUtils;
import com.torneno.expr.lor.records.RecordSearchResultReference;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.io.Writer;
import java.util.List;

@SuppressFBWarnings("MS_EXPOSE_REP")
public class StorageRecordSearchResult extends StorageLiteralObjectReference<RecordSearchResult> {

  private static final int MEMORY_WEIGHT = 1;
  private static final StorageRecordSearchResult INSTANCE = new StorageRecordSearchResult();

  public static StorageRecordSearchResult getInstance() {
    return INSTANCE;
  }

  @Override
  public StorageArray getArrayStorage() {
    return null;
  }

  @Override
  public Class<RecordSearchResult> getStorageClass() {
    return RecordSearchResult.class;
  }

  @Override
  public boolean isInstance(Object o) {
    return o instanceof RecordSearchResult;
  }

  @Override
  public RecordSearchResult[] newArray(int size) {
    return new RecordSearchResult[size];
  }

  @Override
  public long getMemoryWeight(RecordSearchResult storageValue) {
    // A non-null value weighs a flat 1 and null weighs 0.
    return storageValue == null ? 0 : MEMORY_WEIGHT;

  }

  @Override
  public RecordSearchResult toTypedValueStorage(Type<RecordSearchResult> expectedType, Object storageValue) {
    if (storageValue == null) {
      return null;
    }
    else if (storageValue instanceof RecordSearchResult) {
      return (RecordSearchResult) storageValue;
    } else {
      // Typed storage is the result object itself, so only null or a RecordSearchResult is
      // accepted here.
      throw new StorageConversionException("Unhandled storage type: " + storageValue.getClass());
    }
  }

  @Override
  public RecordSearchResult fromTypedValueStorage(Type<RecordSearchResult> expectedType, Object typedValueStorage) {
    if (typedValueStorage == null) {
      return null;
    }
    else if (typedValueStorage instanceof RecordSearchResult) {
      return (RecordSearchResult) typedValueStorage;
    } else if (typedValueStorage instanceof String) {
      // Every occurrence of RECORD_SEARCH_RESULTS_PREFIX is removed; if nothing remains the result
      // is null, otherwise the remainder is parsed by getRecordSearchResult.
      String recordSearchResultPath =
          ((String) typedValueStorage).replace(LiteralObjectReference.RECORD_SEARCH_RESULTS_PREFIX, "");
      return recordSearchResultPath.isEmpty() ? null : getRecordSearchResult(recordSearchResultPath);
    } else {
      throw new StorageConversionException("Unhandled storage type: " + typedValueStorage);
    }
  }

  @Override
  public Object asParameter(Type expectedType, Object storageValue) {
    if (storageValue == null) {
      return null;
    }
    else {
      return ((RecordSearchResult) storageValue).asParameter();
    }
  }

  @Override
  public RecordSearchResult storageValueOf(Type expectedType, Object value) {
    if (value == null) {
      return null;
    }
    else if (value instanceof RecordSearchResult) {
      return (RecordSearchResult) value;
    }
    else if (value instanceof String) {
      // This method parses a String as given, without prefix removal or an empty-string check.
      return getRecordSearchResult((String) value);
    }
    else {
      throw storageValueOfError(expectedType, value);
    }
  }

  @Override
  protected Value<?> doSelect(Value<RecordSearchResult> value, Select.SelectIndex[] indices, Value defaultValue,
      Session session, boolean isInsideSysRule) {
    if (!isInsideSysRule) {
      // Run the parent's selection handling; its result is not used here.
      super.doSelect(value, indices, defaultValue, session, isInsideSysRule);
    }

    // A null value returns the caller's default, or a NULL-typed null when no default was given.
    if (value.isNull()) {
      return defaultValue == null ? Type.NULL.valueOf(null) : defaultValue;
    }

    RecordSearchResult recordSearchResult = value.getValue();
    final String index = indices[0].getIndexValue().toString();
    // This method has no underscore-prefixed special properties, unlike the relationship and
    // record type storages, so any first index that is not a dot index throws.
    if (indices[0].getIndexType() != Select.SelectIndex.IndexType.DOT) {
      throw new UnsupportedOperationException("Record Search Results can only be indexed into using dot indexing");
    }

    // The first index is consumed here: [.a, .b] selects "a", and [.b] goes on to the selected
    // value.
    Select.SelectIndex[] remainingIndices = PortableArrayUtils.removeAtIndexInto(indices, 0, new Select.SelectIndex[indices.length - 1]);

    try {
      Value<?> selected = recordSearchResult.getProperty(index);
      return selected.select(remainingIndices, defaultValue, session, isInsideSysRule);
    } catch (IllegalArgumentException e) {
      // Storage.FallbackToDefault is signalled with the default before the lookup failure is
      // rethrown.
      Storage.FallbackToDefault.signalIfNotNull(defaultValue);
      throw e;
    }
  }

  @Override
  public RecordSearchResult deepCopyOf(RecordSearchResult object) {
    // Results are shared, not copied.
    return object;
  }

  @Override
  public void writeBytesOfValue(ByteProcessingOutputStream outputStream, Type<RecordSearchResult> type, RecordSearchResult value) {
    // Writes only the hash code as one int, so the byte form cannot tell apart values whose hash
    // codes are equal.
    outputStream.writeInt(value.hashCode());
  }

  @Override
  public void toJson(JsonContext jsonContext, Writer writer, RecordSearchResult value, Type type) throws IOException {
    if (value == null) {
      writer.write("null");
    }
    else {
      // Written as a JSON string of asParameter(), which fromJson reads with nextString.
      StorageString.toJsonWriter(writer, value.asParameter());
    }
  }

  @Override
  public RecordSearchResult fromJson(Type type, JsonReader reader) throws IOException {
    // fromJson names the option through getSearchResultOptionName, so an option that is not
    // designer-exposed is stored with an empty name, while getRecordSearchResult always uses the
    // real name.
    String searchResultQueryInfo = reader.nextString();
    if (searchResultQueryInfo == null) {
      return null;
    }
    RecordSearchResultReference searchResultReference = new RecordSearchResultReference(searchResultQueryInfo);
    return EvaluationEnvironment.getLiteralStorageTypeFactory().createRecordSearchResult(
        getSearchResultOptionName(searchResultReference),
        searchResultReference.getFieldUuid(),
        searchResultReference.getRecordTypeUuid(),
        getRelationshipPath(searchResultReference)
    );
  }

  /**
   * Used by fromTypedValueStorage and storageValueOf; it always passes the option's own name,
   * whether or not the option is designer-exposed.
   */
  private static RecordSearchResult getRecordSearchResult(String value) {
    RecordSearchResultReference searchResultReference = new RecordSearchResultReference(value);
    return EvaluationEnvironment.getLiteralStorageTypeFactory().createRecordSearchResult(
        searchResultReference.getSearchResultOption().getName(),
        searchResultReference.getFieldUuid(),
        searchResultReference.getRecordTypeUuid(),
        getRelationshipPath(searchResultReference)
    );
  }

  private static String getSearchResultOptionName(RecordSearchResultReference reference) {
    // Returns the option name only when the option is designer-exposed, and an empty string
    // otherwise.
    return reference.getSearchResultOption().isDesignerExposed() ? reference.getSearchResultOption().getName() : "";
  }

  private static List<String> getRelationshipPath(RecordSearchResultReference reference) {
    // An empty relationship path is passed to the factory as null, so "no path" always reaches it
    // as null rather than as an empty list.
    return reference.getRelationshipPath().isEmpty() ? null : reference.getRelationshipPath();
  }
}
