/*
 * Adapts site references for the portable expression engine, covering conversion, selection and
 * JSON. A reference is keyed by one UUID string. Typed-value storage holds that UUID string, not
 * the object, and values coming back in are rebuilt through the environment's literal storage type
 * factory. Selection allows only the "uuid" property and underscore-prefixed special properties.
 * StorageSiteReferenceArray is paired with this class as its array storage.
 */
package com.torneno.core.expr.portable.storage;

import com.torneno.core.data.SiteReference;
import com.torneno.core.expr.portable.JsonContext;
import com.torneno.core.expr.portable.JsonReader;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.core.expr.portable.environment.EvaluationEnvironment;
import com.torneno.core.expr.tree.Select;
import com.torneno.core.util.ByteProcessingOutputStream;
import com.torneno.core.util.PortableArrayUtils;

import java.io.IOException;
import java.io.Writer;
import java.util.function.BiFunction;

/*
 * Portable type implementation to support Site References
 */
public class StorageSiteReference extends StorageLiteralObjectReference<SiteReference> {
    private static final long serialVersionUID = 1L;

    private static final StorageSiteReference INSTANCE = new StorageSiteReference();

    private static final SiteReference[] EMPTY_ARRAY = new SiteReference[0];
    /**
     * Shared empty String array for typed-value arrays, because typed values here are UUID
     * strings.
     */
    private static final String[] EMPTY_TV_ARRAY = new String[0];
    private static final String UUID_PROPERTY = "uuid";

    public static StorageSiteReference getInstance() {
        return INSTANCE;
    }

    @Override
    public long getMemoryWeight(SiteReference storageValue) {
        // Null weighs 1; otherwise the weight is the UUID's length, e.g. 36 for a canonical UUID
        // string.
        return storageValue == null ? 1 : storageValue.getUuid().length();
    }

    @Override
    public StorageArray getArrayStorage() {
        return StorageSiteReferenceArray.getInstance();
    }

    @Override
    public Class<SiteReference> getStorageClass() {
        return SiteReference.class;
    }

    @Override
    public boolean isInstance(Object o) {
        return o instanceof SiteReference;
    }

    @Override
    public SiteReference[] newArray(int size) {
        // Sizes of zero or below return the shared empty array, so a negative size does not throw.
        return size > 0 ? new SiteReference[size] : EMPTY_ARRAY;
    }

    @Override
    public Object toTypedValueStorage(Type<SiteReference> expectedType, Object storageValue) {
        // A SiteReference is reduced to its UUID, a String passes through as-is, null stays null,
        // and any other type raises StorageConversionException.
        if (storageValue == null) {
            return null;
        } else if (storageValue instanceof SiteReference) {
            return ((SiteReference) storageValue).getUuid();
        } else if (storageValue instanceof String) {
            return (String) storageValue;
        } else {
            throw new StorageConversionException("Unhandled storage type: " + storageValue.getClass());
        }
    }

    @Override
    public Object fromTypedValueStorage(Type<SiteReference> expectedType, Object typedValueStorage) {
        return getSiteReferenceFromJavaObject(expectedType, typedValueStorage, FROM_TYPED_VALUE_EXCEPTION_PROVIDER,
                true);
    }

    @Override
    public SiteReference storageValueOf(Type expectedType, Object value) {
        return getSiteReferenceFromJavaObject(expectedType, value, STORAGE_VALUE_OF_EXCEPTION_PROVIDER, false);
    }

    /**
     * Shared by fromTypedValueStorage, which passes true, and storageValueOf, which passes false;
     * the flag decides whether "" becomes null or is handed to createSiteReference.
     */
    private SiteReference getSiteReferenceFromJavaObject(
            Type expectedType,
            Object typedValueStorage,
            BiFunction<Type, Object, RuntimeException> exceptionProvider,
            boolean shouldEmptyStringsReturnNull) {
        SiteReference siteReference;
        if (typedValueStorage == null) {
            siteReference = null;
        } else if (typedValueStorage instanceof SiteReference) {
            siteReference = (SiteReference) typedValueStorage;
        } else if (typedValueStorage instanceof String) {
            siteReference = ("".equals(typedValueStorage) && shouldEmptyStringsReturnNull)
                    ? null
                    : EvaluationEnvironment.getLiteralStorageTypeFactory().createSiteReference((String) typedValueStorage);
        } else {
            // Unsupported input types fail with whatever exception the caller's provider builds.
            throw exceptionProvider.apply(expectedType, typedValueStorage);
        }
        return siteReference;
    }

    @Override
    public String[] newArrayTypedValueStorage(Type expectedType, int size) {
        // Matches toTypedValueStorage: typed-value arrays hold UUID strings, and non-positive
        // sizes reuse the empty array.
        return size > 0 ? new String[size] : EMPTY_TV_ARRAY;
    }

    @Override
    public Object asParameter(Type expectedType, Object storageValue) {
        if (storageValue == null) {
            return null;
        } else {
            SiteReference siteReference = (SiteReference) storageValue;
            // The parameter form is just the UUID string, the same value that toJson writes.
            return siteReference.getUuid();
        }
    }

    @Override
    protected Value doSelect(
            Value<SiteReference> value,
            Select.SelectIndex[] indices,
            Value defaultValue,
            Session session,
            boolean isInsideSysRule) {

        if (!isInsideSysRule) {
            // The inherited select step runs only outside system rules; its result is discarded.
            super.doSelect(value, indices, defaultValue, session, isInsideSysRule);
        }

        // A null reference selects to the default if given, otherwise to a typed NULL.
        if (value.isNull()) {
            return defaultValue == null ? Type.NULL.valueOf(null) : defaultValue;
        }
        SiteReference siteReference = value.getValue();

        String index = indices[0].getIndexValue().toString();
        boolean isSpecialProp = index.startsWith("_");

        // Special underscore-prefixed properties accept any index style; other names require dot
        // indexing, and at least one index must be present.
        if (indices[0].getIndexType() != Select.SelectIndex.IndexType.DOT && !isSpecialProp) {
            throw new UnsupportedOperationException("Sites can only be indexed into using dot indexing");
        }
        Select.SelectIndex[] remainingIndices =
                PortableArrayUtils.removeAtIndexInto(indices, 0, new Select.SelectIndex[indices.length - 1]);

        if (isSpecialProp) {
            return doSelect_fromSpecialProperties(value, index, remainingIndices, defaultValue, session,
                    isInsideSysRule);
        }

        try {

            // Only "uuid" resolves; its STRING value then receives the remaining indices.
            if (UUID_PROPERTY.equals(index)) {
                Value selected = Type.STRING.valueOf(siteReference.getUuid());
                return selected.select(remainingIndices, defaultValue, session, isInsideSysRule);
            } else {
                throw new IllegalArgumentException("Invalid index " + index);
            }
        } catch (IllegalArgumentException e) {
            Storage.FallbackToDefault.signalIfNotNull(defaultValue);
            throw e;
        }
    }

    @Override
    public void writeBytesOfValue(
            ByteProcessingOutputStream outputStream,
            Type<SiteReference> type,
            SiteReference value) {
        // The hashed bytes come from the reference's toString() rather than directly from its
        // UUID.
        outputStream.writeString(value.toString());
    }

    @Override
    public void toJson(JsonContext jsonContext, Writer writer, SiteReference value, Type type)
            throws IOException {
        // Writes the UUID as a JSON string, and a null reference passes null to the string writer.
        StorageString.toJsonWriter(writer, value != null ? value.getUuid() : null);
    }

    @Override
    public SiteReference fromJson(Type type, JsonReader reader) throws IOException {
        // A JSON null gives null; any other string is treated as the UUID and handed to the
        // factory.
        String siteReferenceUuid = reader.nextString();
        if (siteReferenceUuid == null) {
            return null;
        }

        return
                EvaluationEnvironment.getLiteralStorageTypeFactory().createSiteReference(siteReferenceUuid);
    }
}
